/*
 * An entry that stands for an action, with id strings such as insert, remove and the playlist,
 * favorite and like variants declared as constants.
 */
package com.renridor.airable.entity;

import org.json.JSONException;
import org.json.JSONObject;

public class ActionEntry extends NormalEntry {
    public static final String ACTION_INSERT = "insert";
    public static final String ACTION_REMOVE = "remove";
    public static final String PLAYLIST_INSERT = "playlist.insert";
    public static final String PLAYLIST_REMOVE = "playlist.remove";
    public static final String PLAYLIST_DELETE = "playlist.delete";
    /**
     * The bare PLAYLIST and FAVORITE values are used in substring checks on ids, so they also
     * match their .insert, .remove and .delete forms.
     */
    public static final String PLAYLIST = "playlist";
    public static final String FAVORITE_INSERT = "favorite.insert";
    public static final String FAVORITE_REMOVE = "favorite.remove";
    public static final String FAVORITE = "favorite";
    public static final String LIKE_YES = "like.yes";
    public static final String LIKE_NO = "like.no";

    public ActionEntry(EntryID eid, String title, String url) {
        super(eid, title, url);
    }

    public ActionEntry(EntryID eid, JSONObject jsonObject) throws JSONException {
        super(eid, jsonObject);
    }

    public boolean isActionAdd() {
        // Matches by substring, so any id containing "insert", such as "playlist.insert" or
        // "favorite.insert", counts as an add.
        return getEntryID().getID().contains(ACTION_INSERT);
    }
}
