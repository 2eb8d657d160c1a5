/*
 * A normal entry subtype for places. Both constructors delegate to NormalEntry, so title, URL and
 * parent handling are inherited and nothing is added.
 */
package com.renridor.airable.entity;

import org.json.JSONException;
import org.json.JSONObject;

public class PlaceEntry extends NormalEntry {

    public PlaceEntry(final EntryID entryID, final String title, final String url) {

        super(entryID, title, url);
    }

    public PlaceEntry(final EntryID entryID, final JSONObject json) throws JSONException {

        super(entryID, json);
    }
}
