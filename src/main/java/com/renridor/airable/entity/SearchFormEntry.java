/*
 * A form entry that can carry a listing as its result. The result starts null, neither constructor
 * fills it, and only setSearchResult sets it.
 */
package com.renridor.airable.entity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 搜索表单，可保存对应的搜索结果
 */
public class SearchFormEntry extends FormEntry {
    private ListingEntry searchResult;

    public SearchFormEntry(EntryID eid, String title, String url) {
        super(eid, title, url);
    }

    public SearchFormEntry(EntryID eid, JSONObject entryJson) throws JSONException {
        super(eid, entryJson);
    }

    public ListingEntry getSearchResult() {
        return searchResult;
    }

    public void setSearchResult(ListingEntry searchResult) {
        this.searchResult = searchResult;
    }
}
