/*
 * Declares a keyed cache that stores content with a title, with lookup, membership test and clear.
 */
package com.renridor.playbacklib;

public interface IPlayMediaCache<T> {
    public void put(String key, String name, T t);

    public T getContent(String key);

    public String getTitle(String key);

    public boolean contains(String key);

    public void clear();
}
