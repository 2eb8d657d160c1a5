/*
 * Keeps the path of browse keys a media browser has gone down, on top of a sentinel key that marks
 * the root. The public constructor and clear both leave exactly that sentinel in place. push and
 * pop move one level, and isBottom reports whether the sentinel is on top. clone copies the
 * entries into a new stack, so sameAs can pop the copies without disturbing either original.
 */
package com.renridor.airable.browser;

import com.renridor.playbacklib.IPlayMediaBrowserStack;

import java.util.Stack;

public class AirableMediaBrowserStack implements IPlayMediaBrowserStack<String> {
    private static final String KEY_BROWSE_STACK_BOTTOM = "MEDIA_SERVER_ROOT";
    private Stack<String> browseStack;

    public AirableMediaBrowserStack() {
        browseStack = new Stack<>();
        browseStack.push(KEY_BROWSE_STACK_BOTTOM);
    }

    private AirableMediaBrowserStack(Stack<String> stack) {
        browseStack = new Stack<>();
        browseStack.addAll(stack);
    }

    @Override
    public void push(String key) {
        browseStack.push(key);
    }

    @Override
    public String peek() {
        return browseStack.peek();
    }

    @Override
    public String pop() {
        return browseStack.pop();
    }

    @Override
    public boolean isBottom() {
        // Throws EmptyStackException if pop has also removed the sentinel, because peek on an
        // empty Stack does.
        return browseStack.peek().equals(KEY_BROWSE_STACK_BOTTOM);
    }

    @Override
    public void clear() {
        browseStack.clear();
        browseStack.push(KEY_BROWSE_STACK_BOTTOM);
    }

    @Override
    public int size() {
        return browseStack.size();
    }

    @Override
    public IPlayMediaBrowserStack<String> clone() {
        return new AirableMediaBrowserStack(browseStack);
    }

    @Override
    public boolean sameAs(IPlayMediaBrowserStack<String> stack) {
        if (!(stack instanceof AirableMediaBrowserStack)) {
            return false;
        }
        if (this.size() != stack.size()) {
            return false;
        }
        // The loop runs size-1 times from the top, so the bottommost entry is never compared. For
        // example, two stacks of size 3 are equal when only their top two pairs match.
        IPlayMediaBrowserStack<String> stack1 = this.clone();
        IPlayMediaBrowserStack<String> stack2 = stack.clone();
        for(int i=0;i<this.size()-1;i++) {
            if(!stack1.pop().equals(stack2.pop())) {
                return false;
            }
        }
        return true;
    }

}
