/*
 * Represents a track's artist as a NormalEntry. Every constructor defers to the parent, and
 * TrackEntry reports this entry's title as its artist name.
 */
package com.renridor.airable.entity;

import org.json.JSONException;
import org.json.JSONObject;

public class TrackArtistEntry extends NormalEntry {

    public TrackArtistEntry() {
    }

    public TrackArtistEntry(EntryID entryID, String title, String url) {
        super(entryID, title, url);
    }

    public TrackArtistEntry(EntryID entryID, JSONObject json) throws JSONException {
        super(entryID, json);
    }
}
