/*
 * A playable radio station read from JSON: its slogan, description, images, actions and streams.
 * When streams are present a best stream is chosen at once. updateBestStream prefers the MP3
 * stream with the highest bitrate, then the highest-bitrate stream of another codec, skipping WMA
 * and codec-less streams, and falls back to the first stream. URI, MIME type and bitrate come from
 * bestStream and from the redirect that PlayableEntry's prepare stores on it. Duration is always
 * 0, and album and artist are always empty.
 */
package com.renridor.airable.entity;

import android.util.Log;

import com.renridor.airable.utils.TreeJsonParser;
import com.renridor.playbacklib.IPlayablePrepareListener;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 电台条目，优先选择码率最高的MP3码流作为最佳码流
 */
public class RadioEntry extends PlayableEntry implements IFavoritesAction, IImagesContainer {
    private static final String TAG = "RadioEntry";

    private String slogan;

    private ActionEntry favoriteAction;
    private List<ImageProperty> images;
    private List<ActionEntry> actions;
    private String description;

    /**
     * Streams start empty here, so bestStream stays null until addStream or addStreams is called;
     * the description starts empty, not null.
     */
    public RadioEntry(EntryID eid, String title, String url, String slogan, List<ImageProperty> images) {
        super(eid, title, url);
        this.slogan = slogan;
        this.images = images;
        this.description = "";
    }

    public RadioEntry(EntryID eid, JSONObject entryJson) throws JSONException {
        super(eid, entryJson);

        // A missing slogan or description becomes an empty string.
        if (entryJson.has("slogan")) {
            slogan = entryJson.getString("slogan");
        } else {
            slogan = "";
        }

        if (entryJson.has("description")) {
            description = entryJson.getString("description");
        } else {
            description = "";
        }

        images = new ArrayList<>();
        if (entryJson.has("images")) {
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

        actions = new ArrayList<>();
        if (entryJson.has("actions")) {
            try {
                JSONArray actionsJson = entryJson.getJSONArray("actions");
                for (int i = 0; i < actionsJson.length(); i++) {
                    ActionEntry actionEntry = TreeJsonParser.getActionEntry(actionsJson.getJSONObject(i));
                    if (actionEntry.getEntryID().getID().contains(ActionEntry.FAVORITE)) {
                        favoriteAction = actionEntry;
                    }
                    actions.add(actionEntry);
                }
            } catch (JSONException ex) {
                // Do nothing
            }
        }

        // Unlike images and actions, a "streams" value that is not an array makes the constructor
        // throw, while a single bad element is skipped.
        streams = new ArrayList<>();
        if (entryJson.has("streams")) {
            JSONArray streamsJson = entryJson.getJSONArray("streams");
            for (int i = 0; i < streamsJson.length(); i++) {
                try {
                    StreamEntry streamEntry = TreeJsonParser.getStreamEntry(streamsJson.getJSONObject(i));
                    streams.add(streamEntry);
                } catch (JSONException ex) {
                    // Do nothing
                }
            }

            // Choosing here lets prepare skip the stream-list request and go straight to the
            // redirect.
            updateBestStream();
        }
    }

    @Override
    public String getSlogan() {
        return slogan;
    }

    @Override
    public long getBitrate() {
        // With no codec the result is 128 * 1500 = 192000; otherwise it is the codec bitrate times
        // 1000, so 128 becomes 128000.
        if (bestStream == null || bestStream.getCodec() == null) {
            return 128 * 1500;
        } else {
            return bestStream.getCodec().getBitrate() * 1000;
        }
    }

    @Override
    public List<ImageProperty> getImages() {
        return images;
    }

    @Override
    public ImageProperty getMaxImage() {
        // The widest image, the first one on ties; null when there are no images.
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
        // The narrowest image, the first one on ties; null when there are no images.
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

    public List<ActionEntry> getActions() {
        return actions;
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
    public void updateFavoritesAction(ActionEntry actionEntry) {
        // The field is set even when there is no list; only the first favorite-like action is
        // replaced, and the new one is appended last.
        this.favoriteAction = actionEntry;
        if (this.actions == null || this.actions.size() == 0) {
            return;
        }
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
        // Stops at the first favorite-like action, while the constructor keeps the last match.
        if (actions == null || actions.size() == 0) {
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

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public String getAlbumArt() {
        // Album art is the URL of the widest image, or null when there are no images.
        ImageProperty image = getMaxImage();
        return image == null ? null : image.getSrc();
    }

    @Override
    public String getOwnerKey() {
        return getEntryID().getServiceType();
    }

    @Override
    public void prepare(IPlayablePrepareListener listener) {
        Log.d(TAG, "prepare: " + getUrl());
        super.prepare(listener);
    }

    @Override
    public ImageProperty getLogo() {
        return getMaxImage();
    }

    @Override
    public String getURI() {
        // Empty until prepare has stored a redirect on the best stream.
        return (bestStream == null || bestStream.getRedirectEntry() == null) ? "" : bestStream.getRedirectEntry().getUrl();
    }

    @Override
    public int getDuration() {
        return 0;
    }

    @Override
    public String getDurationText() {
        return "00:00:00";
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public StreamEntry getBestStream() {
        return bestStream;
    }

    public void addStream(StreamEntry entry) {
        // Each change to the list runs the selection again, so bestStream follows the current
        // streams.
        streams.add(entry);
        updateBestStream();
    }

    public List<StreamEntry> getStreams() {
        return streams;
    }

    public void addStreams(List<StreamEntry> streamEntries) {
        // Replaces the list rather than merging; an empty argument clears bestStream.
        streams.clear();
        streams.addAll(streamEntries);
        updateBestStream();
    }

    @Override
    protected void updateBestStream() {
        // With no streams nothing can be chosen, so bestStream is cleared.
        if (streams == null || streams.size() == 0) {
            bestStream = null;
            return;
        }
        StreamEntry mp3Stream = null;
        StreamEntry otherStream = null;
        Iterator<StreamEntry> iter = streams.iterator();
        while (iter.hasNext()) {
            StreamEntry entry = iter.next();
            // Streams with no codec or with WMA are left out of the ranking but can still be
            // picked through the fallback below.
            if (entry.getCodec() == null || entry.getCodec().getName().equals(CodecProperty.MIME_WMAV2)) {
                // 排除WMA音频流
                continue;
            }
            // Two candidates are tracked, the best MP3 and the best of the other codecs, and each
            // is replaced only by a strictly higher bitrate, so ties keep the first.
            if (entry.getCodec().getName().equals(CodecProperty.MIME_MP3)) {
                if (mp3Stream == null) {
                    mp3Stream = entry;
                } else {
                    if (mp3Stream.getCodec().getBitrate() < entry.getCodec().getBitrate()) {
                        mp3Stream = entry;
                    }
                }
            } else {
                if (otherStream == null) {
                    otherStream = entry;
                } else {
                    if (otherStream.getCodec().getBitrate() < entry.getCodec().getBitrate()) {
                        otherStream = entry;
                    }
                }
            }
        }
        // Example: MP3 at 128 and another codec at 256 gives the MP3, because any MP3 beats the
        // other codecs. If every stream is WMA or has no codec, the first stream is used anyway.
        if (mp3Stream == null && otherStream == null) {
            bestStream = streams.get(0);
        } else if (mp3Stream != null) {
            bestStream = mp3Stream;
        } else {
            bestStream = otherStream;
        }
    }

    @Override
    public String getMetaData() {
        return metadata;
    }

    @Override
    public String getMimeType() {
        // The codec name, such as "MP3", serves as the MIME type; empty without one.
        return bestStream == null || bestStream.getCodec() == null ? "" : bestStream.getCodec().getName();
    }

    @Override
    public String getRedirectUrl() {
        // Empty before a stream is chosen; null while the chosen stream has no redirect.
        return bestStream == null ? "" : bestStream.getRedirectUrl();
    }

    @Override
    public String getAlbum() {
        return "";
    }

    @Override
    public String getArtist() {
        return "";
    }
}
