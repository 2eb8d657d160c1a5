/*
 * The base for titled entries that have an optional URL and a parent link, with checks on the
 * entry ID for search and favorites entries.
 */
package com.renridor.airable.entity;

import org.json.JSONException;
import org.json.JSONObject;

public class NormalEntry extends BaseEntry {

    private String title;
    private String url;
    private NormalEntry parent;

    /**
     * Leaves the ID, title and URL unset.
     */
    public NormalEntry() {

    }

    public NormalEntry(final EntryID entryID, final String title, final String url) {

        super(entryID);
        this.title = title;
        this.url = url;
    }

    public NormalEntry(final EntryID entryID, final JSONObject json) throws JSONException {

        super(entryID);
        // A missing title becomes an empty string, while a missing URL stays null, so getUrl can
        // return null on this path.
        if (json.has("title")) {
            this.title = json.getString("title");
        } else {
            this.title = "";
        }
        if (json.has("url")) {
            this.url = json.getString("url");
        } else {
            this.url = null;
        }
    }

    public String getTitle() {

        return title;
    }

    public String getUrl() {

        return url;
    }

    public NormalEntry getParent() {

        return parent;
    }

    /**
     * No constructor sets the parent; it is assigned only through this setter.
     */
    public void setParent(NormalEntry parent) {

        this.parent = parent;
    }

    public boolean isSearchEntry() {

        return getEntryID().getID().equals("search");
    }

    public boolean isFavoritesEntry() {

        // Matches the exact ID favorites or any ID prefixed with my. or library.; for example,
        // my.stations is true but myfavorites is false.
        return getEntryID().getID().equals("favorites")
                || getEntryID().getID().startsWith("my.")
                || getEntryID().getID().startsWith("library.");
    }
}
