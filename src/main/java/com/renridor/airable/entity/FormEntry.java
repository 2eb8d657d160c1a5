/*
 * A form entry holding a description and the list of its input fields, parsed from the JSON fields
 * array. Each field is built through TreeJsonParser, and a field that fails to parse is skipped on
 * its own. getField lets callers look up a field by its type.
 */
package com.renridor.airable.entity;

import com.renridor.airable.utils.TreeJsonParser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FormEntry extends NormalEntry {

    public static final String TYPE_LOGIN = "login";
    public static final String TYPE_SEARCH = "search";

    protected String description;
    /**
     * Starts empty, so getFields never returns null and the label and URL constructor yields a
     * form with no fields.
     */
    protected List<FieldEntry> fields = new ArrayList<FieldEntry>();

    /**
     * Description stays null with this constructor.
     */
    public FormEntry(final EntryID entryID, final String label, final String url) {
        super(entryID, label, url);
    }

    public FormEntry(final EntryID entryID, final JSONObject json) throws JSONException {
        super(entryID, json);
        if (json.has("description")) {
            this.description = json.getString("description");
        } else {
            this.description = "";
        }
        if (!json.has("fields")) {
            return;
        }
        final JSONArray fieldsJson = json.getJSONArray("fields");
        for (int i = 0; i < fieldsJson.length(); i++) {
            // A failing field is skipped alone; the rest of the array is still read.
            try {
                final FieldEntry entry = TreeJsonParser.getFieldEntry(fieldsJson.getJSONObject(i));
                this.fields.add(entry);
            } catch (JSONException ignored) {
            }
        }
    }

    public String getDescription() {

        return description;
    }

    public void setDescription(final String description) {

        this.description = description;
    }

    public List<FieldEntry> getFields() {

        return fields;
    }

    /**
     * Helper method to search for a field of a given type.
     *
     * @param type of a field
     * @return {FieldEntry} of the given type
     */
    public FieldEntry getField(String type) {
        for (FieldEntry field : this.fields) {
            // Matches on type, not ID, so with two text fields only the first in list order is
            // returned.
            if (field.getType().equals(type)) {
                return field;
            }
        }
        // not found
        return null;
    }

}
