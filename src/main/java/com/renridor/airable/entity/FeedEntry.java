/*
 * A listing of feed items that also keeps a description, images and a list of actions, one of
 * which is tracked separately as the favorites action. After the listing constructor parses the
 * content entries, a feed whose first entry is itself a listing adopts that nested listing's
 * entries and pagination. setList, addAll and add each give every EpisodeEntry they receive a copy
 * of the feed's images. The favorites action is found by looking for ActionEntry.FAVORITE inside
 * action IDs, and updateFavoritesAction swaps it within the action list.
 */
package com.renridor.airable.entity;

import com.renridor.airable.utils.TreeJsonParser;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeedEntry extends ListingEntry implements IImagesContainer, IFavoritesAction {

    private String description;
    private List<ImageProperty> images;
    private List<ActionEntry> actions;
    private ActionEntry favoriteAction;

    /**
     * This constructor leaves description, actions and favoriteAction null, and it keeps the
     * images list by reference rather than copying it.
     */
    public FeedEntry(final EntryID entryID, final String label, final String url, final List<ImageProperty> images) {

        super(entryID, label, url);
        setImages(images);
    }

    public FeedEntry(final EntryID entryID, final JSONObject json) throws JSONException {
        super(entryID, json);
        if (json.has("description")) {
            this.description = json.getString("description");
        } else {
            this.description = "";
        }
        this.images = new ArrayList<ImageProperty>();
        if (json.has("images")) {
            // One try wraps the whole loop, so the first image that fails to parse ends reading
            // and only the images before it are kept.
            try {
                final JSONArray imagesJson = json.getJSONArray("images");
                for (int i = 0; i < imagesJson.length(); i++) {
                    this.images.add(TreeJsonParser.getImageProperty(imagesJson.getJSONObject(i)));
                }
            } catch (JSONException ignored) {
            }
        }
        this.actions = new ArrayList<ActionEntry>();
        if (json.has("actions")) {
            // The whole action list is parsed in one try, so a bad action drops itself and every
            // later one.
            try {
                final JSONArray actionsJson = json.getJSONArray("actions");
                for (int i = 0; i < actionsJson.length(); i++) {

                    final ActionEntry actionEntry = TreeJsonParser.getActionEntry(actionsJson.getJSONObject(i));
                    // There is no break here, so when several action IDs contain FAVORITE the last
                    // one wins, unlike setActions, which keeps the first.
                    if (actionEntry.getEntryID().getID().contains(ActionEntry.FAVORITE)) {
                        favoriteAction = actionEntry;
                    }
                    actions.add(actionEntry);
                }
            } catch (JSONException ignored) {
            }
        }

        // Only a nested listing as the first entry triggers unwrapping; otherwise the entries
        // parsed by ListingEntry stay as they are.
        if (entries.size() == 0 || !(entries.get(0) instanceof ListingEntry)) {
            return;
        }

        final ListingEntry listingEntry = (ListingEntry) entries.get(0);
        // Images are parsed above before this call, so the overridden setList can hand them to
        // every episode of the nested list.
        setList(listingEntry.getList()); // overwrite list
        setPagination(listingEntry.getPagination());
    }

    /**
     * Stores the caller's list by reference and copies the feed's current images into each
     * episode. A later setImages on the feed does not reach episodes that were already assigned.
     */
    public void setList(final List<NormalEntry> entries) { // overwritten to auto-assign episode's image from feed

        super.setList(entries);
        for (int i = 0; i < entries.size(); i++) {
            NormalEntry entry = entries.get(i);
            if (entry instanceof EpisodeEntry) {
                ((EpisodeEntry) entry).setImages(this.images);
            }
        }
    }

    public void addAll(List<NormalEntry> entries) { // overwritten to auto-assign episode's image from feed

        super.addAll(entries);
        for (int i = 0; i < entries.size(); i++) {
            NormalEntry entry = entries.get(i);
            if (entry instanceof EpisodeEntry) {
                ((EpisodeEntry) entry).setImages(this.images);
            }
        }
    }

    public void add(final NormalEntry entry) { // overwritten to auto-assign episode's image from feed

        super.add(entry);
        if (entry instanceof EpisodeEntry) {
            ((EpisodeEntry) entry).setImages(this.images);
        }
    }

    public List<ImageProperty> getImages() {
        return images;
    }

    public ImageProperty getMaxImage() {
        if (this.images.size() == 0) {
            return null;
        }
        ImageProperty max = this.images.get(0);
        for (int i = 1; i < this.images.size(); i++) {
            ImageProperty current = this.images.get(i);
            if (max.getWidth() < current.getWidth()) {
                max = current;

            }
        }
        return max;
    }

    public ImageProperty getMinImage() {
        if (this.images.size() == 0) {
            return null;
        }
        ImageProperty min = this.images.get(0);
        for (int i = 1; i < this.images.size(); i++) {
            ImageProperty current = this.images.get(i);
            if (min.getWidth() > current.getWidth()) {
                min = current;

            }
        }
        return min;
    }

    /**
     * Replaces the list by reference; episodes already in the feed keep the images they were
     * given.
     */
    public void setImages(List<ImageProperty> images) {
        this.images = images;
    }

    @Override
    public String getEntryUrl() {

        return this.getUrl();
    }

    @Override
    public ActionEntry getFavoritesAction() {

        return favoriteAction;
    }


    /**
     * Sets the field, then removes the first action whose ID contains FAVORITE and appends the new
     * one at the end, even when no match was removed. With actions [A, F], where F's ID contains
     * FAVORITE, passing G gives [A, G]. With a null or empty action list, only the field changes
     * and nothing is added.
     */
    public void updateFavoritesAction(final ActionEntry favoritesAction) {

        this.favoriteAction = favoritesAction;
        if (actions == null || actions.size() == 0) {
            return;
        }
        for (int i = 0; i < actions.size(); i++) {
            if (actions.get(i).getEntryID().getID().contains(ActionEntry.FAVORITE)) {
                actions.remove(i);
                break;
            }
        }
        actions.add(favoritesAction);
    }

    /**
     * A null or empty list is ignored and the old actions stay. If the new list holds no favorite
     * action, favoriteAction keeps its previous value.
     */
    public void setActions(List<ActionEntry> actions) {

        if (actions == null || actions.size() == 0) {
            return;
        }
        this.actions = actions;
        for (ActionEntry actionEntry : actions) {
            if (actionEntry.getEntryID().getID().contains(ActionEntry.FAVORITE)) {
                this.favoriteAction = actionEntry;
                break;
            }
        }
    }
}
