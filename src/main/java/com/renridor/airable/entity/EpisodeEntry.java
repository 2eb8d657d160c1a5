/*
 * A playable episode that holds its candidate streams, a duration and a list of images, and
 * derives its player-facing values from one chosen stream. The JSON constructor, addStream and
 * addStreams each end in updateBestStream, which sets bestStream; getURI, getRedirectUrl,
 * getMimeType and getBitrate all read that one choice. setImages copies images into the entry's
 * own list, and both the album art and the logo come from the widest image. Artist, album,
 * description and slogan are always empty strings.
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

public class EpisodeEntry extends PlayableEntry implements IImagesContainer {

    private static final String TAG = "EpisodeEntry";
    private int duration;
    private List<ActionEntry> actions;
    private List<ImageProperty> images = new ArrayList<>();

    public EpisodeEntry(final EntryID entryID, final String title, final String url, final int duration) {
        super(entryID, title, url);
        // This constructor does not call updateBestStream, so streams are expected to arrive
        // through addStream or addStreams.
        streams = new ArrayList<>();
        this.duration = duration;
    }

    public EpisodeEntry(final EntryID entryID, final JSONObject json) throws JSONException {
        super(entryID, json);
        streams = new ArrayList<>();
        // Duration stays 0 when the key is absent.
        if (json.has("duration")) {
            this.duration = json.getInt("duration");
        }
        // Without a streams array, this early return also skips updateBestStream.
        if (!json.has("streams")) {
            return;
        }
        final JSONArray streamsJson = json.getJSONArray("streams");
        for (int i = 0; i < streamsJson.length(); i++) {
            // Each malformed stream object is skipped on its own, so one bad element does not drop
            // the others.
            try {
                final StreamEntry entry = TreeJsonParser.getStreamEntry(streamsJson.getJSONObject(i));
                streams.add(entry);
            } catch (JSONException ignored) {
            }
        }
        updateBestStream();
    }

    public StreamEntry getBestStream() {

        return bestStream;
    }

    public void addStream(final StreamEntry streamEntry) {

        streams.add(streamEntry);
        updateBestStream();
    }

    public void addStreams(final List<StreamEntry> streamEntries) {

        streams.addAll(streamEntries);
        updateBestStream();
    }

    /**
     * Chooses bestStream in three tiers: the highest-bitrate MP3 stream, else the highest-bitrate
     * stream of any other codec, else the first stream in the list. Streams with no codec or a
     * WMAV2 codec are never ranked and can only win through that last fallback. Bitrates are
     * compared with a strict less-than, so on a tie the earlier stream stays. Example: WMAV2 128,
     * AAC 192, MP3 96, MP3 128 gives MP3 128 even though AAC is higher; AAC 64 with AAC 192 alone
     * gives AAC 192.
     */
    protected void updateBestStream() {

        if (this.streams == null || this.streams.size() == 0) {
            bestStream = null;
            return;
        }
        StreamEntry mp3Entry = null;
        StreamEntry best = null;
        for (final StreamEntry e : this.streams) {
            if (e.getCodec() == null || e.getCodec().getName().equals(CodecProperty.MIME_WMAV2)) {
                continue;
            }
            if (e.getCodec().getName().equals(CodecProperty.MIME_MP3)) {
                if (mp3Entry == null || mp3Entry.getCodec().getBitrate() < e.getCodec().getBitrate()) {
                    mp3Entry = e;
                }
            } else if (best == null || best.getCodec().getBitrate() < e.getCodec().getBitrate()) {
                best = e;
            }
        }
        // Nothing could be ranked, for example only WMAV2 streams, so the first stream as listed
        // is used.
        if (mp3Entry == null && best == null) {
            bestStream = this.streams.get(0);
        } else if (mp3Entry != null) {
            bestStream = mp3Entry;
        } else {
            bestStream = best;
        }
    }

    public String getRedirectUrl() {

        // Returns an empty string, not null, when no stream has been chosen.
        return bestStream == null ? "" : bestStream.getRedirectUrl();
    }

    /**
     * Returns the widest image's source, or null when there are no images.
     */
    public String getAlbumArt() {

        ImageProperty image = this.getMaxImage();
        if (image == null) {
            return null;
        }
        return image.getSrc();
    }

    @Override
    public ImageProperty getLogo() {

        return this.getMaxImage();
    }

    public String getArtist() {

        return "";
    }

    public String getAlbum() {

        return "";
    }

    public String getDescription() {

        return "";
    }

    public String getSlogan() {

        return "";
    }

    /**
     * Copies the given items into this entry's own list, so later changes to the caller's list do
     * not reach it. A null argument throws in addAll.
     */
    public void setImages(final List<ImageProperty> list) {
        this.images.clear();
        this.images.addAll(list);
    }

    public List<ImageProperty> getImages() {
        return images;
    }

    /**
     * Picks the widest image by getWidth and keeps the earlier one on ties; for example, widths
     * 300, 600, 600 return the first 600. Returns null when the list is empty.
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
     * Picks the narrowest image, with the same first-wins tie rule and empty-list null as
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

    @Override
    public String getURI() {

        // Uses the chosen stream's redirect entry URL, unlike getRedirectUrl, which asks the
        // stream directly. Returns empty when either the stream or its redirect entry is missing.
        if (bestStream != null && bestStream.getRedirectEntry() != null) {
            return bestStream.getRedirectEntry().getUrl();
        }
        return "";
    }

    @Override
    public String getMetaData() {

        return metadata;
    }

    @Override
    public String getMimeType() {

        if (bestStream != null && bestStream.getCodec() != null) {
            return bestStream.getCodec().getName();
        }
        return "";
    }

    @Override
    public long getBitrate() {

        if (bestStream != null && bestStream.getCodec() != null) {
            // Scales the codec bitrate by 1000, so 128 becomes 128000. Without a codec, the
            // CodecProperty default is scaled the same way.
            return bestStream.getCodec().getBitrate() * 1000;
        }
        return CodecProperty.DEFAULT_BITRATE * 1000;
    }

    @Override
    public int getDuration() {

        return duration;
    }

    @Override
    public String getDurationText() {

        return TimeUtil.toTimeString(duration);
    }

    @Override
    public String getOwnerKey() {

        // The service type from the entry ID serves as the owner key.
        return getEntryID().getServiceType();
    }

    @Override
    public void prepare(final IPlayablePrepareListener listener) {
        // Logs the entry URL, not the chosen stream's URI, before handing off to PlayableEntry.
        Log.d(TAG, "prepare: " + getUrl());
        super.prepare(listener);
    }
}
