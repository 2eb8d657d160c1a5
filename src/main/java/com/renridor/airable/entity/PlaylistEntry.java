/*
 * Builds a playlist entry from JSON: the track count, the description, the images and the actions.
 * While it reads the actions it keeps direct references to the favorite, insert, remove and delete
 * actions, so the getters need no search. The image helpers pick the widest or narrowest image.
 * updateFavoritesAction and setActions keep the stored references in step with the actions list.
 */
package com.renridor.airable.entity;

import com.renridor.airable.utils.TreeJsonParser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 表示一个播放列表条目，包含曲目数、图片、描述以及收藏和播放列表相关的操作
 */
public class PlaylistEntry extends ListingEntry
        implements IFavoritesAction, IPlaylistAction, IImagesContainer {
    /**
     * Taken from "tracks", or 0 when the key is missing.
     */
    private int trackNo;
    private ActionEntry favoriteAction;
    private ActionEntry addPlaylistAction;
    private ActionEntry removePlaylistAction;
    private ActionEntry deletePlaylistAction;
    /**
     * The JSON constructor always creates this list, which may be empty.
     */
    private List<ImageProperty> images;
    private List<ActionEntry> actions;
    private String description;

    public PlaylistEntry(EntryID eid, String title, String url, int trackNo, List<ImageProperty> images) {
        super(eid, title, url);
        this.trackNo = trackNo;
        this.images = images;
    }

    public PlaylistEntry(EntryID eid, JSONObject entryJson) throws JSONException {
        super(eid, entryJson);

        if (entryJson.has("tracks")) {
            this.trackNo = entryJson.getInt("tracks");
        } else {
            this.trackNo = 0;
        }

        if (entryJson.has("description")) {
            this.description = entryJson.getString("description");
        } else {
            this.description = null;
        }

        this.images = new ArrayList<>();
        if (entryJson.has("images")) {
            // A parse error ends the loop at the bad element, and the images read before it are
            // kept.
            try {
                JSONArray imagesJson = entryJson.getJSONArray("images");
                for (int i = 0; i < imagesJson.length(); i++) {
                    ImageProperty imageProperty = TreeJsonParser.getImageProperty(imagesJson.getJSONObject(i));
                    images.add(imageProperty);
                }
            } catch (JSONException ex) {
                // Do nothing
            }
        }

        this.actions = new ArrayList<>();
        if (entryJson.has("actions")) {
            // As with images, a bad element ends the loop, and the typed references are set only
            // for actions read before it.
            try {
                JSONArray actionsJson = entryJson.getJSONArray("actions");
                for (int i = 0; i < actionsJson.length(); i++) {
                    ActionEntry actionEntry = TreeJsonParser.getActionEntry(actionsJson.getJSONObject(i));
                    // The favorite action matches by substring, so any ID containing
                    // ActionEntry.FAVORITE qualifies and a later match replaces an earlier one;
                    // the playlist actions need an exact ID match.
                    if (actionEntry.getEntryID().getID().contains(ActionEntry.FAVORITE)) {
                        favoriteAction = actionEntry;
                    }
                    if (actionEntry.getEntryID().getID().equals(ActionEntry.PLAYLIST_INSERT)) {
                        addPlaylistAction = actionEntry;
                    }

                    if (actionEntry.getEntryID().getID().equals(ActionEntry.PLAYLIST_REMOVE)) {
                        removePlaylistAction = actionEntry;
                    }

                    if (actionEntry.getEntryID().getID().equals(ActionEntry.PLAYLIST_DELETE)) {
                        deletePlaylistAction = actionEntry;
                    }

                    actions.add(actionEntry);
                }
            } catch (JSONException ex) {
                // Do nothing
            }
        }
    }

    @Override
    public List<ImageProperty> getImages() {
        return images;
    }

    @Override
    public ImageProperty getMaxImage() {
        // Returns null when there are no images; otherwise the widest one. Only a strictly greater
        // width replaces the current pick, so ties keep the first: widths 100, 300, 300 give the
        // first 300.
        if (images.size() == 0) {
            return null;
        }
        ImageProperty image = images.get(0);
        for (int i = 1; i < images.size(); i++) {
            ImageProperty temp = images.get(i);
            if (image.getWidth() < temp.getWidth()) {
                image = temp;
            }
        }

        return image;
    }

    @Override
    public ImageProperty getMinImage() {
        // Mirror of getMaxImage: the narrowest image, the first one on ties.
        if (images.size() == 0) {
            return null;
        }
        ImageProperty image = images.get(0);
        for (int i = 1; i < images.size(); i++) {
            ImageProperty temp = images.get(i);
            if (image.getWidth() > temp.getWidth()) {
                image = temp;
            }
        }

        return image;
    }

    public int getTrackNo() {
        return trackNo;
    }

    @Override
    public String getEntryUrl() {
        return getUrl();
    }

    @Override
    public ActionEntry getAddPlaylistAction() {
        return addPlaylistAction;
    }

    @Override
    public ActionEntry getRemovePlaylistAction() {
        return removePlaylistAction;
    }

    @Override
    public ActionEntry getDeletePlaylistAction() {
        return deletePlaylistAction;
    }

    @Override
    public ActionEntry getFavoritesAction() {
        return favoriteAction;
    }

    @Override
    public void updateFavoritesAction(ActionEntry actionEntry) {
        // The field is set before the null or empty check, so it changes even when there is no
        // list to update.
        this.favoriteAction = actionEntry;
        if (this.actions == null || this.actions.size() == 0) {
            return;
        }
        // Only the first favorite-like action is removed. The new action is appended at the end,
        // so the list order changes.
        for (int i = 0; i < this.actions.size(); i++) {
            ActionEntry action = this.actions.get(i);
            if (action.getEntryID().getID().contains(ActionEntry.FAVORITE)) {
                this.actions.remove(i);
                break;
            }
        }
        this.actions.add(actionEntry);
    }

    public void setActions(List<ActionEntry> actions) {
        // A null or empty list is ignored, and the old actions and references stay. Otherwise the
        // list is stored by reference, and a reference with no match in the new list keeps its old
        // value.
        if (actions == null || actions.size() == 0) {
            return;
        }
        this.actions = actions;
        for (ActionEntry actionEntry : actions) {
            if (actionEntry.getEntryID().getID().contains(ActionEntry.FAVORITE)) {
                favoriteAction = actionEntry;
            }
            if (actionEntry.getEntryID().getID().equals(ActionEntry.PLAYLIST_INSERT)) {
                addPlaylistAction = actionEntry;
            }

            if (actionEntry.getEntryID().getID().equals(ActionEntry.PLAYLIST_REMOVE)) {
                removePlaylistAction = actionEntry;
            }

            if (actionEntry.getEntryID().getID().equals(ActionEntry.PLAYLIST_DELETE)) {
                deletePlaylistAction = actionEntry;
            }
        }
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
