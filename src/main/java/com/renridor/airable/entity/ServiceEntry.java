/*
 * A plain entry with no fields of its own; both constructors pass their arguments straight to
 * NormalEntry.
 */
package com.renridor.airable.entity;

import org.json.JSONException;
import org.json.JSONObject;

public class ServiceEntry extends NormalEntry {

    public ServiceEntry(EntryID eid, String title, String url) {
        super(eid, title, url);
    }

    public ServiceEntry(EntryID eid, JSONObject entryJson) throws JSONException {
        super(eid, entryJson);
    }
}
