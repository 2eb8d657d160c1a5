package com.renridor.airable.utils;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keeps at most maxSize entries, dropping the least recently used. entryEvicted is told of each
 * entry pushed out by the limit or by evictAll, not of entries removed by remove.
 */
public class LruCache<K, V> {
    private final int maxSize;
    private final LinkedHashMap<K, V> map = new LinkedHashMap<>(16, 0.75f, true);

    public LruCache(int maxSize) {
        this.maxSize = maxSize;
    }

    protected void entryEvicted(K key, V value) {
    }

    public V put(K key, V value) {
        V previous;
        synchronized (this) {
            previous = map.put(key, value);
        }
        trimToSize(maxSize);
        return previous;
    }

    public synchronized V get(K key) {
        return map.get(key);
    }

    public synchronized V remove(K key) {
        return map.remove(key);
    }

    public synchronized int size() {
        return map.size();
    }

    public void evictAll() {
        trimToSize(0);
    }

    private void trimToSize(int size) {
        while (true) {
            Map.Entry<K, V> eldest;
            synchronized (this) {
                if (map.size() <= size) {
                    return;
                }
                Iterator<Map.Entry<K, V>> iterator = map.entrySet().iterator();
                eldest = iterator.next();
                iterator.remove();
            }
            entryEvicted(eldest.getKey(), eldest.getValue());
        }
    }
}
