/*
 * Holds the reply to a stream request; PlayableEntry attaches it to the best stream, which copies
 * its URL.
 */
package com.renridor.airable.entity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 重定向结果，其url即为码流实际的播放地址
 */
public class RedirectEntry extends NormalEntry {
    public RedirectEntry(EntryID eid, JSONObject entryJson) throws JSONException {
        super(eid, entryJson);
    }
}
