/*
 * Models an album read from JSON: a listing of child entries plus images, an artist, actions with
 * a tracked favorites action, an optional release time and a description. The JSON constructor
 * fills these in order and gives the album's images to each TrackEntry child. Malformed images or
 * actions keep whatever parsed before the error. The favorites action lives in its own field,
 * which updateFavoritesAction and setActions keep aligned with the actions list.
 */
package com.renridor.airable.entity;

import com.renridor.airable.utils.TreeJsonParser;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlbumEntry extends ListingEntry implements IImagesContainer, IFavoritesAction {
    private List<ImageProperty> images;
    private AlbumArtistEntry artist;
    private List<ActionEntry> actions;
    private ActionEntry favoriteAction;
    private long releaseTimeSeconds = 0;
    private Date releaseDate;
    private String description;

    public AlbumEntry(EntryID eid, String title, String url, List<ImageProperty> images) {
        super(eid, title, url);
        this.images = images;
    }


    public AlbumEntry(EntryID eid, JSONObject jsonObject) throws JSONException {
        super(eid, jsonObject);
        images = new ArrayList<ImageProperty>();
        if (jsonObject.has("images")) {
            // A JSONException ends the loop but is swallowed, so images keeps the items parsed
            // before the bad one and the constructor goes on.
            try {
                JSONArray jsonArray = jsonObject.getJSONArray("images");
                for (int i = 0; i < jsonArray.length(); i++) {
                    images.add(TreeJsonParser.getImageProperty(jsonArray.getJSONObject(i)));
                }
            } catch (JSONException e) {
            }
        }
        actions = new ArrayList<>();
        if (jsonObject.has("actions")) {
            try {
                JSONArray jsonArray = jsonObject.getJSONArray("actions");
                for (int i = 0; i < jsonArray.length(); i++) {
                    ActionEntry actionEntry = TreeJsonParser.getActionEntry(jsonArray.getJSONObject(i));
                    // There is no break here, so when several ids contain "favorite", the last one
                    // becomes favoriteAction. setActions keeps the first one instead.
                    if (actionEntry.getEntryID().getID().contains(ActionEntry.FAVORITE)) {
                        favoriteAction = actionEntry;
                    }
                    actions.add(actionEntry);
                }
            } catch (JSONException e) {
            }
        }
        if (jsonObject.has("artist")) {
            artist = TreeJsonParser.getAlbumArtistEntry(jsonObject.getJSONObject("artist"));
        }
        // Each TrackEntry child is handed this album's images list. Children of other types are
        // left unchanged.
        if (getList().size() != 0) {
            for (int i = 0; i < getList().size(); i++) {
                if (getList().get(i) instanceof TrackEntry) {
                    ((TrackEntry) getList().get(i)).setImages(images);
                }
            }
        }
        if (jsonObject.has("release")) {
            releaseTimeSeconds = jsonObject.getLong("release");
            // The release value is in seconds and Date takes milliseconds. For example, 86400
            // becomes 86400000, one day after the epoch.
            releaseDate = new Date(releaseTimeSeconds * 1000);
        }
        if(jsonObject.has("description")){
            description=jsonObject.getString("description");
        }else{
            description=null;
        }
    }


    public List<ImageProperty> getImages() {
        return images;
    }

    public String getReleaseDate() {
        // Returns an empty string when there was no release value. Otherwise the date is formatted
        // in the default locale's short style.
        if (releaseDate == null) {
            return "";
        }
        return DateFormat.getDateInstance(DateFormat.SHORT).format(releaseDate);
    }

    @Override
    public ImageProperty getMaxImage() {
        ImageProperty maxImage;
        // Returns the widest image, or null for an empty list. When widths are equal the earlier
        // image wins, because the comparison is strict.
        if (images.size() == 0) return null;
        maxImage = images.get(0);
        for (int i = 1; i < images.size(); i++) {
            ImageProperty currentImage = images.get(i);
            if (maxImage.getWidth() < currentImage.getWidth()) {
                maxImage = currentImage;
            }
        }
        return maxImage;
    }

    @Override
    public ImageProperty getMinImage() {
        ImageProperty minImage;
        // Mirrors getMaxImage: returns the narrowest image, the earliest on ties, and null when
        // the list is empty.
        if (images.size() == 0) return null;
        minImage = images.get(0);
        for (int i = 1; i < images.size(); i++) {
            ImageProperty currentImage = images.get(i);
            if (minImage.getWidth() > currentImage.getWidth()) {
                minImage = currentImage;
            }
        }
        return minImage;
    }


    public void setImages(List<ImageProperty> images) {
        this.images = images;
    }

    public AlbumArtistEntry getArtist() {
        return artist;
    }

    public String getArtistTitle() {
        return artist == null ? "" : artist.getTitle();
    }

    public void setArtist(AlbumArtistEntry artist) {
        this.artist = artist;
    }

    @Override
    public String getEntryUrl() {
        return getUrl();
    }

    @Override
    public ActionEntry getFavoritesAction() {
        return favoriteAction;
    }

    @Override
    public void updateFavoritesAction(ActionEntry favoriteAction) {
        this.favoriteAction = favoriteAction;
        // favoriteAction is set before this early return, so with no actions the new favorite is
        // stored but not added to the list.
        if (actions == null || actions.size() == 0) {
            return;
        }
        // Only the first favorite-matching action is removed, and the new one is appended, so the
        // favorite moves to the end of the list.
        for (int i = 0; i < actions.size(); i++) {
            if (actions.get(i).getEntryID().getID().contains(ActionEntry.FAVORITE)) {
                actions.remove(i);
                break;
            }
        }
        actions.add(favoriteAction);
    }

    public List<ActionEntry> getActions() {
        return actions;
    }

    public void setActions(List<ActionEntry> actions) {
        // Null or empty input is ignored, keeping the current list and favorite. A list with no
        // favorite action leaves the previous favoriteAction in place.
        if(actions==null||actions.size()==0){
            return;
        }
        this.actions = actions;
        for (ActionEntry actionEntry : actions) {
            if (actionEntry.getEntryID().getID().contains(ActionEntry.FAVORITE)) {
                favoriteAction = actionEntry;
                break;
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
