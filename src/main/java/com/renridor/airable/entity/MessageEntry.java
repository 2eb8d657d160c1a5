package com.renridor.airable.entity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A message for the user, e.g. type "error" or "notice". The text to show is the description; an
 * optional url leads on, e.g. to a web login page.
 */
public class MessageEntry extends NormalEntry {
    private String type;
    private String description;

    public MessageEntry(final EntryID entryID, final String type, final String title, final String description) {
        super(entryID, title, null);
        this.type = type;
        this.description = description;
    }

    public MessageEntry(final EntryID entryID, final JSONObject json) throws JSONException {
        super(entryID, json);
        this.type = json.optString("type", "");
        this.description = json.optString("description", "");
    }

    public String getType() {
        return type;
    }

    public String getDescription() {
        return description;
    }
}
