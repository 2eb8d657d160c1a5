/*
 * A form entry type for login forms. Both constructors pass straight through to FormEntry, so
 * parsing, fields and getField lookup are inherited unchanged.
 */
package com.renridor.airable.entity;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginFormEntry extends FormEntry {

    public LoginFormEntry(final EntryID entryID, final String label, final String url) {

        super(entryID, label, url);
    }

    public LoginFormEntry(final EntryID entryID, final JSONObject json) throws JSONException {

        super(entryID, json);
    }
}
