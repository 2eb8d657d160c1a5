/*
 * Represents a track's album as a NormalEntry. Every constructor passes straight to the parent,
 * and TrackEntry reports this entry's title as its album name.
 */
package com.renridor.airable.entity;

import org.json.JSONException;
import org.json.JSONObject;

public class TrackAlbumEntry extends NormalEntry {
    public TrackAlbumEntry() {
    }

    public TrackAlbumEntry(EntryID entryID, String title, String url) {
        super(entryID, title, url);
    }

    public TrackAlbumEntry(EntryID entryID, JSONObject json) throws JSONException {
        super(entryID, json);
    }
}
