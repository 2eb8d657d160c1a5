/*
 * A NormalEntry subtype with no state of its own, built from an id, title and URL or from JSON.
 */
package com.renridor.airable.entity;

import org.json.JSONException;
import org.json.JSONObject;

public class DirectoryEntry extends NormalEntry {
    public DirectoryEntry(EntryID eid, String title, String url) {
        super(eid, title, url);
    }

    public DirectoryEntry(EntryID eid, JSONObject jsonObject) throws JSONException {
        super(eid, jsonObject);
    }
}
