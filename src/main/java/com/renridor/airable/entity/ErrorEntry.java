/*
 * An exception entry that carries a message, either given directly or read from the JSON message
 * key. getString throws JSONException when that key is absent.
 */
package com.renridor.airable.entity;

import org.json.JSONException;
import org.json.JSONObject;

public class ErrorEntry extends ExceptionEntry {

    private String message;

    public ErrorEntry(final EntryID entryID, final String message) {
        super(entryID);
        this.message = message;
    }

    public ErrorEntry(final EntryID entryID, final JSONObject json) throws JSONException {
        super(entryID);
        this.message = json.getString("message");
    }

    public String getMessage() {

        return message;
    }
}
