/*
 * A listing entry that also reads an optional "skip" object into a SkipProperty. Without it
 * getSkipProperty returns null, and a skip object that lacks any of its fields makes the
 * constructor throw.
 */
package com.renridor.airable.entity;

import org.json.JSONException;
import org.json.JSONObject;

public class ProgramEntry extends ListingEntry {
    private SkipProperty skipProperty;

    public ProgramEntry(EntryID eid, String title, String url) {
        super(eid, title, url);
    }

    public ProgramEntry(EntryID eid, JSONObject entryJson) throws JSONException {
        super(eid, entryJson);
        if (entryJson.has("skip")) {
            JSONObject skipJson = entryJson.getJSONObject("skip");
            skipProperty = new SkipProperty(skipJson);
        }
    }

    public SkipProperty getSkipProperty() {
        return skipProperty;
    }
}
