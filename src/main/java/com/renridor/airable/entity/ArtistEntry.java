/*
 * Models an artist read from JSON as a listing with images, actions, a tracked favorites action
 * and an optional description. It has no artist, release or track-image handling. Image and action
 * parsing tolerates errors by keeping what was read before the failure, and updateFavoritesAction
 * keeps the favorites field and the actions list in step.
 */
package com.renridor.airable.entity;

import com.renridor.airable.utils.TreeJsonParser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ArtistEntry extends ListingEntry implements IImagesContainer,IFavoritesAction {

    private List<ImageProperty> images;
    private ActionEntry favoriteAction;
    private List<ActionEntry> actions;
    private String description;

    public ArtistEntry(EntryID eid, String title, String url, List<ImageProperty> images) {
        super(eid, title, url);
        this.images = images;
    }


    public ArtistEntry(EntryID eid, JSONObject jsonObject) throws JSONException {
        super(eid, jsonObject);
        images = new ArrayList<ImageProperty>();
        if (jsonObject.has("images")) {
            // A malformed images element ends parsing silently, keeping the images read so far.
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
                    // The loop does not stop at the first match, so the last action whose id
                    // contains "favorite" becomes favoriteAction.
                    if (actionEntry.getEntryID().getID().contains(ActionEntry.FAVORITE)) {
                        favoriteAction = actionEntry;
                    }
                    actions.add(actionEntry);
                }
            } catch (JSONException e) {
            }
        }
        if(jsonObject.has("description")){
            description=jsonObject.getString("description");
        }else{
            description=null;
        }
    }

    @Override
    public List<ImageProperty> getImages() {
        return images;
    }
    @Override
    public ImageProperty getMaxImage(){
        ImageProperty maxImage;
        // Picks the widest image with a strict comparison, so the first of equal widths is kept.
        // Returns null when there are no images.
        if(images.size()==0) return null;
        maxImage=images.get(0);
        for(int i=1;i<images.size();i++){
            ImageProperty currentImage=images.get(i);
            if(maxImage.getWidth()<currentImage.getWidth()){
                maxImage=currentImage;
            }
        }
        return maxImage;
    }
    @Override
    public ImageProperty getMinImage(){
        ImageProperty minImage;
        // Picks the narrowest image, the earliest on ties, and returns null when there are none.
        if(images.size()==0) return null;
        minImage=images.get(0);
        for(int i=1;i<images.size();i++){
            ImageProperty currentImage=images.get(i);
            if(minImage.getWidth()>currentImage.getWidth()){
                minImage=currentImage;
            }
        }
        return minImage;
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
        // The field is set before this check, so with no actions the new favorite is stored but
        // not put in the list.
        if (actions == null || actions.size() == 0) {
            return;
        }
        // Replaces only the first favorite-matching action, appending the new one at the end.
        for (int i = 0; i < actions.size(); i++) {
            if (actions.get(i).getEntryID().getID().contains(ActionEntry.FAVORITE)) {
                actions.remove(i);
                break;
            }
        }
        actions.add(favoriteAction);
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
