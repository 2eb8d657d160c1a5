/*
 * Represents an album's artist as a plain entry, built from an id, title and URL or from JSON,
 * with no fields of its own.
 */
package com.renridor.airable.entity;

import org.json.JSONException;
import org.json.JSONObject;

public class AlbumArtistEntry extends NormalEntry {

    public AlbumArtistEntry() {
    }

    public AlbumArtistEntry(EntryID eid, String title, String url) {
        super(eid, title, url);
    }

    public AlbumArtistEntry(EntryID eid, JSONObject jsonObject) throws JSONException {
        super(eid, jsonObject);
    }
}
