/*
 * A FormEntry subtype with no added state, so only its type tells it apart. Both constructors pass
 * their arguments straight to FormEntry.
 */
package com.renridor.airable.entity;

import org.json.JSONException;
import org.json.JSONObject;

public class CreatePlaylistFormEntry extends FormEntry{
    public CreatePlaylistFormEntry(EntryID eid, String title, String url) {
        super(eid, title, url);
    }

    public CreatePlaylistFormEntry(EntryID eid, JSONObject jsonObject) throws JSONException {
        super(eid, jsonObject);
    }
}
