/*
 * Describes one input of a form: its title, description, type, current value, required flag and,
 * for select fields, a map of option keys to string values. The JSON constructor fills each
 * missing key with an empty string or false. The type-only constructor leaves title, description
 * and value null. FormEntry.getField finds fields by matching this type string.
 */
package com.renridor.airable.entity;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FieldEntry extends BaseEntry {

    public static final String TYPE_SELECT = "select";
    public static final String OPTION_NEW = "new";
    public static final String TYPE_HIDDEN = "hidden";
    public static final String TYPE_TEXT = "text";
    public static final String TYPE_PASSWORD = "password";
    public static final String ID_USERNAME = "username";
    public static final String ID_PASSWORD = "password";

    private String title;
    private String description;
    private String type;
    private String value;
    private boolean required;
    private Map<String, String> options;

    public FieldEntry(final EntryID entryID, final String type) {

        super(entryID);
        this.type = type;
        // Only select fields get an options map here, so getOptions returns null for other types
        // built this way.
        if (type.equals(TYPE_SELECT)) {
            options = new HashMap<String, String>();
        }
    }

    public FieldEntry(final EntryID entryID, final JSONObject json) throws JSONException {

        super(entryID);

        if (json.has("title")) {
            this.title = json.getString("title");
        } else {
            this.title = "";
        }
        if (json.has("description")) {
            this.description = json.getString("description");
        } else {
            this.description = "";
        }
        if (json.has("type")) {
            this.type = json.getString("type");
        } else {
            this.type = "";
        }
        if (json.has("value")) {
            this.value = json.getString("value");
        } else {
            this.value = "";
        }
        if (json.has("required")) {
            this.required = json.getBoolean("required");
        } else {
            this.required = false;
        }

        // The JSON constructor always creates the map, so on this path getOptions is never null,
        // only empty for non-select types.
        options = new HashMap<String, String>();

        // Options are read only when the parsed type is select; a missing type becomes the empty
        // string, so its options are skipped.
        if (json.has("options") && type.equals(TYPE_SELECT)) {
            // This local variable shadows the options field, which is why the put below goes
            // through this.options.
            final JSONObject options = json.getJSONObject("options");
            final Iterator< ? > keys = options.keys();
            String key = "";
            while (keys.hasNext()) {
                key = (String) keys.next();
                // HashMap keeps no order, so options come back unordered whatever their order in
                // the JSON.
                this.options.put(key, options.getString(key));
            }
        }
    }

    public String getType() {

        return type;
    }

    public String getValue() {

        return value;
    }

    public void setValue(final String value) {

        this.value = value;
    }

    public String getDescription() {

        return description;
    }

    public void setDescription(final String description) {

        this.description = description;
    }

    public Map<String, String> getOptions() {

        return options;
    }

    public String getTitle() {

        return title;
    }
}
