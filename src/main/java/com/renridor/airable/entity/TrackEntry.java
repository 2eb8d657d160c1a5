/*
 * Models a playable track that is built either from explicit values or by parsing a JSON object
 * into text, duration, images, actions, artist, album and a stream list. During parsing and in
 * setActions, known action IDs are copied into dedicated fields that back the favorites and
 * playlist interface methods. Playback queries (URI, MIME type, redirect URL, bitrate) all read
 * bestStream. updateBestStream, called by getBestStream, recomputes it from the current stream
 * list and sound quality, so streams and quality need to be in place before that call. The widest
 * image serves as both logo and album art.
 */
package com.renridor.airable.entity;

import android.util.Log;

import com.renridor.airable.utils.TreeJsonParser;
import com.renridor.playbacklib.IPlayablePrepareListener;
import com.renridor.playbacklib.TimeUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TrackEntry extends PlayableEntry implements IFavoritesAction, IPlaylistAction, IImagesContainer {

    private static final String TAG = "TrackEntry";
    private String description;
    private String slogan;
    /**
     * Stays null when the value constructor is used; updateFavoritesAction and setActions both
     * treat null the same as an empty list.
     */
    private List<ActionEntry> actions;
    private List<ImageProperty> images;

    /**
     * Shortcuts into actions chosen by ID: the favorite one by substring match on
     * ActionEntry.FAVORITE, the playlist ones by exact match. Each stays null when no action
     * matches.
     */
    private ActionEntry favoriteAction;
    private ActionEntry addPlaylistAction, removePlaylistAction, deletePlaylistAction;

    private TrackArtistEntry artist;
    private TrackAlbumEntry album;

    /**
     * The quality updateBestStream looks for first; it is HIGH until setSoundQuality or
     * getBestStream changes it.
     */
    private SoundQuality soundQuality = SoundQuality.HIGH;
    private int duration;

    /**
     * Value constructor: keeps the caller's images list itself, starts an empty stream list, and
     * leaves actions and description null.
     */
    public TrackEntry(EntryID entryID, String title, String url, String slogan, List<ImageProperty> images, int duration) {
        super(entryID, title, url);
        this.slogan = slogan;
        this.images = images;
        this.streams = new ArrayList<>();
        this.duration = duration;
    }


    public TrackEntry(EntryID entryID, JSONObject jsonData) throws JSONException {
        super(entryID, jsonData);

        // Absent slogan and description default to empty strings and an absent duration to 0, so a
        // JSON-built track starts with no null text.
        if (jsonData.has("slogan"))
            this.slogan = jsonData.getString("slogan");
        else
            this.slogan = "";
        if (jsonData.has("description"))
            this.description = jsonData.getString("description");
        else
            this.description = "";

        if (jsonData.has("duration"))
            this.duration = jsonData.getInt("duration");
        else
            this.duration = 0;

        this.images = new ArrayList<>();
        if (jsonData.has("images"))
        {
            // A malformed image element ends the loop through the catch. Images parsed before it
            // are kept, later ones are dropped, and construction carries on.
            try {
                JSONArray array = jsonData.getJSONArray("images");
                for (int i = 0; i < array.length(); i++) {
                    this.images.add(TreeJsonParser.getImageProperty(array.getJSONObject(i)));
                }
            }catch (JSONException e){

            }
        }

        this.actions = new ArrayList<>();
        if (jsonData.has("actions")){
            // As with images, a bad action element stops the loop. Actions before it stay in the
            // list and their shortcut fields stay set.
            try {
                JSONArray array = jsonData.getJSONArray("actions");
                for (int i = 0; i < array.length(); i++) {
                    ActionEntry actionEntry = TreeJsonParser.getActionEntry(array.getJSONObject(i));
                    // When IDs repeat in the array, the last matching action overwrites the
                    // shortcut field.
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
                    this.actions.add(actionEntry);
                }
            }catch (JSONException e){

            }
        }

        // Unlike images and actions, an artist or album value that is not an object throws
        // JSONException out of the constructor.
        if (jsonData.has("artist")) {
            artist = TreeJsonParser.getTrackArtistEntry(jsonData.getJSONObject("artist"));
        }

        if (jsonData.has("album")) {
            album = TreeJsonParser.getTrackAlbumEntry(jsonData.getJSONObject("album"));
        }

        this.streams = new ArrayList<>();
        if (jsonData.has("streams")) {
            JSONArray streamsArray = jsonData.getJSONArray("streams");
            // Each element has its own try, so one bad stream is skipped and the rest are still
            // added. A streams value that is not an array still throws.
            for (int i = 0; i < streamsArray.length(); i++) {
                try {
                    StreamEntry entry = TreeJsonParser.getStreamEntry(streamsArray.getJSONObject(i));
                    streams.add(entry);
                } catch (JSONException e) {

                }
            }
        }
    }

    public String getSlogan() {
        return slogan;
    }

    /**
     * Reads bestStream as last chosen, without recomputing it. A codec bitrate of 320 returns
     * 320000, and with no stream or codec the CodecProperty default is scaled by 1000 the same
     * way.
     */
    public long getBitrate() {
        if (bestStream != null && bestStream.getCodec() != null)
            return bestStream.getCodec().getBitrate() * 1000;
        return CodecProperty.DEFAULT_BITRATE * 1000;
    }

    /**
     * Copies into the existing list instead of replacing it; for a value-constructed track that
     * list is the one the caller supplied.
     */
    public void setImages(List<ImageProperty> images) {
        this.images.clear();
        this.images.addAll(images);
    }

    @Override
    public List<ImageProperty> getImages() {
        return this.images;
    }

    /**
     * Linear scan by width. The strict comparison keeps the first of equally wide images, and an
     * empty list yields null.
     */
    public ImageProperty getMaxImage() {
        if (images.size() == 0)
            return null;
        ImageProperty maxImage = images.get(0);
        for (int i = 1; i < images.size(); i++) {
            if (maxImage.getWidth() < images.get(i).getWidth()) {
                maxImage = images.get(i);
            }
        }
        return maxImage;
    }

    /**
     * Mirror of getMaxImage that picks the narrowest image; the first one wins on ties.
     */
    public ImageProperty getMinImage() {
        if (images.size() == 0)
            return null;
        ImageProperty minImage = images.get(0);
        for (int i = 1; i < images.size(); i++) {
            if (minImage.getWidth() > images.get(i).getWidth()) {
                minImage = images.get(i);
            }
        }
        return minImage;
    }

    public List<ActionEntry> getActions() {
        return actions;
    }

    @Override
    public String getEntryUrl() {
        return this.getUrl();
    }

    @Override
    public ActionEntry getAddPlaylistAction() {
        return this.addPlaylistAction;
    }

    @Override
    public ActionEntry getRemovePlaylistAction() {
        return this.removePlaylistAction;
    }

    @Override
    public ActionEntry getDeletePlaylistAction() {
        return this.deletePlaylistAction;
    }

    @Override
    public ActionEntry getFavoritesAction() {
        return favoriteAction;
    }

    /**
     * Always stores the new favorite shortcut, but only edits the list when it already has
     * entries. In that case the first action whose ID contains FAVORITE is removed and the new one
     * is appended at the end, so list order can change.
     */
    @Override
    public void updateFavoritesAction(ActionEntry actionEntry) {
        favoriteAction = actionEntry;
        if (actions == null || actions.size() == 0) {

            return;
        }

        for (int i = 0; i < actions.size(); i++) {
            if (actions.get(i).getEntryID().getID().contains(ActionEntry.FAVORITE)) {
                actions.remove(i);
                break;
            }
        }
        actions.add(actionEntry);
    }

    /**
     * A null or empty argument is ignored and the old list and shortcuts are kept. Otherwise the
     * given list itself becomes actions, and shortcut fields change only where a match exists, so
     * an earlier playlist action survives if the new list lacks one.
     */
    public void setActions(List<ActionEntry> actions) {
        if (actions == null || actions.size() == 0) {

            return;
        }
        this.actions = actions;
        for (ActionEntry action : actions) {
            if (action.getEntryID().getID().contains(ActionEntry.FAVORITE)) {
                favoriteAction = action;
            }
            if (action.getEntryID().getID().equals(ActionEntry.PLAYLIST_INSERT)) {
                addPlaylistAction = action;
            }
            if (action.getEntryID().getID().equals(ActionEntry.PLAYLIST_REMOVE)) {
                removePlaylistAction = action;
            }
            if (action.getEntryID().getID().equals(ActionEntry.PLAYLIST_DELETE)) {
                deletePlaylistAction = action;
            }
        }
    }

    public String getDescription() {
        return description;
    }

    public String getArtist() {
        if (this.artist == null)
            return "";
        return artist.getTitle();
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Stores the quality and reselects bestStream before returning it; the choice persists for
     * later getBitrate, getURI, getMimeType and getRedirectUrl calls.
     */
    public StreamEntry getBestStream(SoundQuality quality) {
        this.soundQuality = quality;
        updateBestStream();
        return bestStream;
    }

    protected void updateBestStream() {
        // One pass skips codec-less and filtered streams and collects two candidates: the first
        // stream whose quality equals soundQuality, and the highest-bitrate MP3 (the first wins
        // ties). Example with HIGH: a HIGH non-MP3 stream at 320, plus MP3 at 128 and 320, gives
        // highStream 320 and mp3Stream 320, which are equal, so the MP3 wins. If the best MP3 is
        // 256, the HIGH stream stays. With no match and no MP3, bestStream becomes null.
        StreamEntry highStream = null;
        StreamEntry mp3Stream = null;
        for (StreamEntry entry : streams) {
            if (entry.getCodec() == null)
                continue;
            if (!CodecProperty.isFilter(entry.getCodec())) {
                if (highStream == null && entry.getCodec().getQuality().equals(soundQuality)) {
                    highStream = entry;
                }
                if (entry.getCodec().getName().equals(CodecProperty.MIME_MP3)) {
                    if (mp3Stream == null) {
                        mp3Stream = entry;
                    } else if (mp3Stream.getCodec().getBitrate() < entry.getCodec().getBitrate()) {
                        mp3Stream = entry;
                    }
                }
            }
        }
        if (highStream == null)
            bestStream = mp3Stream;
        else bestStream = highStream;
        // prefer the MP3 stream when it offers the same bitrate
        if (highStream != null && mp3Stream != null) {
            if (highStream.getCodec().getBitrate() == mp3Stream.getCodec().getBitrate()) {
                bestStream = mp3Stream;
            }
        }
    }

    public void addStream(StreamEntry stream) {
        this.streams.add(stream);
    }

    public List<StreamEntry> getStreams() {
        return streams;
    }

    /**
     * Unlike addStream, this clears the list first, so it replaces every stream. bestStream is not
     * recomputed until getBestStream runs.
     */
    public void addStreams(List<StreamEntry> entries) {
        streams.clear();
        streams.addAll(entries);
    }

    @Override
    public ImageProperty getLogo() {
        return getMaxImage();
    }


    @Override
    public String getURI() {
        // Returns an empty string when no stream is chosen or the chosen stream has no redirect
        // entry.
        if (bestStream == null)
            return "";
        if (bestStream.getRedirectEntry() == null)
            return "";
        return bestStream.getRedirectEntry().getUrl();
    }

    @Override
    public String getMetaData() {
        return metadata;
    }

    @Override
    public String getMimeType() {
        if (bestStream == null)
            return "";
        // The codec is non-null whenever bestStream was picked by updateBestStream, because that
        // method skips codec-less streams.
        return bestStream.getCodec().getName();
    }


    @Override
    public String getRedirectUrl() {
        if (bestStream == null)
            return "";
        return bestStream.getRedirectUrl();
    }

    @Override
    public int getDuration() {
        return this.duration;
    }

    @Override
    public String getDurationText() {
        return TimeUtil.toTimeString(duration);
    }

    @Override
    public String getOwnerKey() {
        // The service type part of the entry ID serves as the owner key.
        return getEntryID().getServiceType();
    }

    @Override
    public void prepare(IPlayablePrepareListener listener) {
        Log.d(TAG, "prepare: " + this.getUrl());
        super.prepare(listener);
    }

    public TrackArtistEntry getArtistEntry() {
        return artist;
    }

    public TrackAlbumEntry getAlbumEntry() {
        return album;
    }

    @Override
    public String getAlbum() {
        // Album and artist titles fall back to empty strings when the JSON had no such object;
        // getAlbumArt instead returns null when there are no images.
        if (this.album == null)
            return "";
        return album.getTitle();
    }

    @Override
    public String getAlbumArt() {
        ImageProperty maxImage = getMaxImage();
        if (maxImage == null)
            return null;
        return maxImage.getSrc();
    }

    public String getArtistTitle() {
        if (this.artist == null)
            return "";
        return artist.getTitle();
    }

    public void setArtist(TrackArtistEntry artist) {
        this.artist = artist;
    }

    public void setSoundQuality(SoundQuality quality) {
        this.soundQuality = quality;
    }
}
