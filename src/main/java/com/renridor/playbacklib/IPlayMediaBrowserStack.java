package com.renridor.playbacklib;

/**
 * The levels a browser has visited, newest on top.
 */
public interface IPlayMediaBrowserStack<T> {
    void push(T t);

    T peek();

    T pop();

    boolean isBottom();

    void clear();

    int size();

    IPlayMediaBrowserStack<T> clone();

    boolean sameAs(IPlayMediaBrowserStack<T> stack);
}
