/*
 * Keeps browse results and their titles in two HashMaps under the same key. Every method locks the
 * instance, so a put or clear updates both maps together, as seen from other callers.
 */
package com.renridor.dlnalib.dms;

import com.renridor.playbacklib.IPlayMediaCache;

import java.util.HashMap;
import java.util.Map;

import org.fourthline.cling.support.model.DIDLContent;

/**
 * Browse results with their titles, by browse key.
 */
public class UpnpMediaCache implements IPlayMediaCache<DIDLContent> {
    private final Map<String, DIDLContent> contents = new HashMap<>();
    private final Map<String, String> titles = new HashMap<>();

    @Override
    public synchronized void put(String key, String title, DIDLContent content) {
        contents.put(key, content);
        titles.put(key, title);
    }

    @Override
    public synchronized DIDLContent getContent(String key) {
        return contents.get(key);
    }

    @Override
    public synchronized String getTitle(String key) {
        return titles.get(key);
    }

    @Override
    public synchronized boolean contains(String key) {
        // Only the content map is checked, and a key put with null content still counts as present
        // because HashMap stores null values.
        return contents.containsKey(key);
    }

    @Override
    public synchronized void clear() {
        contents.clear();
        titles.clear();
    }
}
