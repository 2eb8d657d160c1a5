/*
 * An entry that holds child entries and optional pagination links. The JSON constructor reads the
 * content object: each item in content.entries becomes an entry through TreeJsonParser.parse, and
 * content.pagination supplies the next and prev links. add, addAll and setList change the children
 * afterward, and subclasses such as FeedEntry override them.
 */
package com.renridor.airable.entity;

import com.renridor.airable.utils.TreeJsonParser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ListingEntry extends NormalEntry {

    protected Pagination pagination;
    /**
     * Starts empty, so getList is not null unless setList is given null.
     */
    protected List<NormalEntry> entries = new ArrayList<NormalEntry>();

    public ListingEntry(final EntryID entryID, final String title, final String url) {
        super(entryID, title, url);
    }

    public ListingEntry(final EntryID entryID, final JSONObject json) throws JSONException {
        super(entryID, json);
        if (!json.has("content")) {
            return;
        }
        JSONObject content;
        try {
            // A content value that is not an object ends parsing quietly, leaving no entries and
            // no pagination.
            content = json.getJSONObject("content");
        } catch (JSONException e) {
            return;
        }
        if (content.has("entries")) {
            final JSONArray entriesJson = content.getJSONArray("entries");

            for (int i = 0; i < entriesJson.length(); i++) {

                // Errors inside this loop are not caught, so one malformed item makes the whole
                // constructor throw.
                final JSONObject jsonEntry = entriesJson.getJSONObject(i);

                // Entries that the parser returns as null, and entries whose ID is marked hidden,
                // are left out.
                final NormalEntry entry = TreeJsonParser.parse(TreeJsonParser.getEntryID(jsonEntry), jsonEntry, null);
                if (entry != null && !entry.getEntryID().isHiden()) {
                    entries.add(entry);
                }
            }
        }
        if (content.has("pagination")) {
            String next = "";
            String prev = "";
            final JSONObject paginationJson = content.getJSONObject("pagination");
            if (paginationJson.has("next")) {
                next = paginationJson.getString("next");
            }
            if (paginationJson.has("prev")) {
                prev = paginationJson.getString("prev");
            }
            // Missing links become empty strings, and the third argument is always null here.
            pagination = new Pagination(next, prev, null);
        }
    }

    public void add(NormalEntry entry) {
        entries.add(entry);
    }

    public void addAll(List<NormalEntry> entries) {
        this.entries.addAll(entries);
    }

    public List<NormalEntry> getList() {

        return entries;
    }

    public void setList(List<NormalEntry> entries) {

        // Stores the caller's list by reference, so later changes to that list show up here.
        this.entries = entries;
    }

    public Pagination getPagination() {

        return pagination;
    }

    public void setPagination(Pagination pagination) {

        this.pagination = pagination;
    }

    public boolean hasNextPage() {
        if (pagination == null) {
            return false;
        }
        // True only for a non-null, non-empty next link; the empty default from a pagination
        // without next gives false.
        return pagination.getNext() != null && !pagination.getNext().isEmpty();
    }
}
