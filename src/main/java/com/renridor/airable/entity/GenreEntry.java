/*
 * A listing entry that also carries images read from the JSON images array, and offers the widest
 * and narrowest of them by width.
 */
package com.renridor.airable.entity;

import com.renridor.airable.utils.TreeJsonParser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GenreEntry extends ListingEntry implements IImagesContainer {

    private List<ImageProperty> images;

    /**
     * Images are read only by the JSON constructor; this one starts with none.
     */
    public GenreEntry(final EntryID entryID, final String title, final String url) {
        super(entryID, title, url);
        this.images = new ArrayList<ImageProperty>();
    }

    public GenreEntry(final EntryID entryID, final JSONObject json) throws JSONException {
        super(entryID, json);
        // The list is created before parsing, so the getters never see null even when no images
        // key exists.
        this.images = new ArrayList<ImageProperty>();
        if (json.has("images")) {
            // One try wraps the loop, so the first image that fails to parse ends reading and only
            // the images before it are kept.
            try {
                final JSONArray imagesJson = json.getJSONArray("images");
                for (int i = 0; i < imagesJson.length(); i++) {
                    this.images.add(TreeJsonParser.getImageProperty(imagesJson.getJSONObject(i)));
                }
            } catch (JSONException ignored) {
            }
        }
    }

    public List<ImageProperty> getImages() {
        return images;
    }

    /**
     * Picks the widest image by getWidth, keeps the earlier one on ties, and returns null when
     * there are no images.
     */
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

    /**
     * Picks the narrowest image by getWidth, with the same tie and empty-list rules as
     * getMaxImage.
     */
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
}
