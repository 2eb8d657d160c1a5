/*
 * Keeps the navigation path of browse keys on a java.util.Stack whose bottom entry, after
 * construction or clear, is a fixed sentinel marking the server root. isBottom tests for that
 * sentinel, which tells whether any folder is left to go back to.
 */
package com.renridor.dlnalib.dms;

import com.renridor.playbacklib.IPlayMediaBrowserStack;

import java.util.Stack;

public class UpnpMediaBrowserStack implements IPlayMediaBrowserStack<String> {
    private static final String KEY_BROWSE_STACK_BOTTOM = "MEDIA_SERVER_ROOT";

    private Stack<String> browseStack;

    public UpnpMediaBrowserStack() {
        browseStack = new Stack<>();
        browseStack.push(KEY_BROWSE_STACK_BOTTOM);
    }

    /**
     * Used only by clone; the entries are copied into a new Stack, so the two stacks change
     * independently.
     */
    private UpnpMediaBrowserStack(Stack<String> stack) {
        browseStack = new Stack<>();
        browseStack.addAll(stack);
    }

    @Override
    public void push(String item) {
        browseStack.push(item);
    }

    @Override
    public String peek() {
        return browseStack.peek();
    }

    @Override
    public String pop() {
        // Precondition: not at the bottom. Popping the sentinel leaves an empty stack, on which
        // peek and isBottom throw EmptyStackException.
        return browseStack.pop();
    }

    @Override
    public boolean isBottom() {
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
        return new UpnpMediaBrowserStack(browseStack);
    }

    @Override
    public boolean sameAs(IPlayMediaBrowserStack<String> stack) {
        if (!(stack instanceof UpnpMediaBrowserStack)) {
            return false;
        }
        if (this.size() != stack.size()) {
            return false;
        }
        IPlayMediaBrowserStack<String> stack1 = this.clone();
        IPlayMediaBrowserStack<String> stack2 = stack.clone();

        // Pops size()-1 entries from the top of both clones and leaves the bottom one unchecked;
        // with size 3, two keys are compared.
        for (int i = 0; i < size() - 1; i++) {
            if (!stack1.pop().equals(stack2.pop())) {
                return false;
            }
        }
        return true;
    }
}
