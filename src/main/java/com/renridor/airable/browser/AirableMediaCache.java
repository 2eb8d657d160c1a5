/*
 * Stores an entry and its display title under the same key in two parallel maps, which put and
 * clear keep in step. contains checks only the content map.
 */
package com.renridor.airable.browser;

import com.renridor.airable.entity.NormalEntry;
import com.renridor.playbacklib.IPlayMediaCache;

import java.util.HashMap;
import java.util.Map;

public class AirableMediaCache implements IPlayMediaCache<NormalEntry> {
    private Map<String, NormalEntry> contentMap = new HashMap<>();
    private Map<String, String> titleMap = new HashMap<>();

    @Override
    public void put(String key, String title, NormalEntry content) {
        // A repeated key replaces both the entry and its title. For a key never stored, both
        // getters return null.
        contentMap.put(key, content);
        titleMap.put(key, title);
    }

    @Override
    public NormalEntry getContent(String key) {
        return contentMap.get(key);
    }

    @Override
    public String getTitle(String key) {
        return titleMap.get(key);
    }

    @Override
    public boolean contains(String key) {
        return contentMap.containsKey(key);
    }

    @Override
    public void clear() {
        contentMap.clear();
        titleMap.clear();
    }

}
