/*
 * Wraps a raw DIDL-Lite metadata string whose fields are filled in afterwards through setters, and
 * presents them as an IPlayable that is always ready. Its key, equality and hash all come from the
 * URI, so instances with the same URI match each other and any IPlayable that reports that URI.
 */
package com.renridor.dlnalib.dms.model;

import com.renridor.playbacklib.IPlayable;
import com.renridor.playbacklib.IPlayablePrepareListener;

/**
 * Playable read back from DIDL-Lite metadata, e.g. the item a renderer reports. Its identity is
 * the resource URI, and getKey, sameAs and equals all compare by it.
 */
public class MetadataPlayable implements IPlayable {
    private final String metadata;
    private String uri, title, artist, album, albumArt, durationText, ownerKey;
    private int duration;

    public MetadataPlayable(String metadata) {
        this.metadata = metadata;
    }

    @Override
    public String getKey() {
        return uri;
    }

    @Override
    public boolean sameAs(IPlayable other) {
        // A null URI never matches, and the other playable is compared by its getURI, not its
        // getKey.
        return other != null && uri != null && uri.equals(other.getURI());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof IPlayable && sameAs((IPlayable) o);
    }

    @Override
    public int hashCode() {
        // Equal URIs give equal hashes, which keeps this consistent with equals; a null URI hashes
        // to 0.
        return uri == null ? 0 : uri.hashCode();
    }

    @Override
    public boolean isReady() {
        return true;
    }

    /**
     * There is nothing to resolve, so the listener is never called; callers check isReady first,
     * as BaseMediaController.setURI does.
     */
    @Override
    public void prepare(IPlayablePrepareListener listener) {
    }

    @Override
    public String getURI() {
        return uri;
    }

    @Override
    public String getMetaData() {
        return metadata;
    }

    /**
     * MIME type, description and bitrate are not taken from the metadata and stay null or 0.
     */
    @Override
    public String getMimeType() {
        return null;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public String getDescription() {
        return null;
    }

    @Override
    public String getArtist() {
        return artist;
    }

    @Override
    public String getAlbum() {
        return album;
    }

    @Override
    public String getAlbumArt() {
        return albumArt;
    }

    @Override
    public int getDuration() {
        return duration;
    }

    @Override
    public String getDurationText() {
        return durationText;
    }

    @Override
    public long getBitrate() {
        return 0;
    }

    @Override
    public String getOwnerKey() {
        return ownerKey;
    }

    public void setUri(String uri) {
        // The URI is the key and the hash, so changing it while the object sits in a hash-based
        // set or map leaves it under a stale hash.
        this.uri = uri;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public void setAlbum(String album) {
        this.album = album;
    }

    public void setAlbumArt(String albumArt) {
        this.albumArt = albumArt;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void setDurationText(String durationText) {
        this.durationText = durationText;
    }

    public void setOwnerKey(String ownerKey) {
        this.ownerKey = ownerKey;
    }
}
