/*
 * Wraps one DLNA music track as a playable item, copying the fields a player needs out of the
 * track's first resource when it is built. The two-argument constructor does all the extraction:
 * it strips the query from the resource URI, turns missing numeric values into 0, converts the
 * duration to whole seconds plus a clock-style text, and builds the DIDL-Lite metadata string
 * through MetadataXmlHelper. The no-argument constructor and the setters let another class fill
 * the same fields without a MusicTrack. Identity rests on the URI alone: the key, sameAs, equals
 * and hashCode all use it.
 */
package com.renridor.dlnalib.dms.model;

import com.renridor.dlnalib.dms.MediaServerUtil;
import com.renridor.playbacklib.IPlayable;
import com.renridor.playbacklib.IPlayablePrepareListener;

import java.net.URI;

import org.fourthline.cling.model.ModelUtil;
import org.fourthline.cling.support.model.DIDLObject;
import org.fourthline.cling.support.model.item.MusicTrack;

public class DIDLPlayable implements IPlayable {
    private MusicTrack musicTrack;
    /**
     * duration holds whole seconds, with any fractional part of the source duration dropped.
     * durationText is the same value as clock-style text.
     */
    private int trackNo, duration;
    private long bitrate, bitPerSample, sampleFrequency, channels, size;
    /**
     * ownerKey keeps the owner UDN given to the constructor. mimeType is only the content-format
     * part of protocolInfo.
     */
    private String uri, durationText, metadata, albumArtUri, mimeType, protocolInfo, objectClass, genre, ownerKey;

    public DIDLPlayable() {
    }

    /**
     * Reads everything from getFirstResource(), so a track with several resources is described by
     * its first one only. Nearly every getter except the title, description, artist and album ones
     * returns a value copied here, not one read from the track.
     */
    public DIDLPlayable(String ownerUDN, MusicTrack musicTrack) {
        this.ownerKey = ownerUDN;
        this.musicTrack = musicTrack;
        uri = "";
        if (musicTrack.getFirstResource() != null) {
            String resValue = musicTrack.getFirstResource().getValue();
            if (resValue != null) {
                int qmarkIdx = resValue.indexOf("?");
                if (qmarkIdx != -1)
                    resValue = resValue.substring(0, qmarkIdx);
                uri = resValue;
            }
        }

        URI uriAlbumArt = musicTrack.getFirstPropertyValue(DIDLObject.Property.UPNP.ALBUM_ART_URI.class);
        if (uriAlbumArt == null)
            albumArtUri = null;
        else
            albumArtUri = uriAlbumArt.toString();
        // A track without a resource keeps no format, size or duration.
        if (musicTrack.getFirstResource() != null) {
            // The content format is the third colon-separated field of protocolInfo. For example,
            // "http-get:*:audio/mpeg:*" gives "audio/mpeg".
            mimeType = musicTrack.getFirstResource().getProtocolInfo().getContentFormat();
            // Each of these Long getters may return null, and the primitive fields cannot hold
            // null, so an absent value is stored as 0.
            bitrate = musicTrack.getFirstResource().getBitrate() == null ? 0 : musicTrack.getFirstResource().getBitrate();
            bitPerSample = musicTrack.getFirstResource().getBitsPerSample() == null ? 0 : musicTrack.getFirstResource().getBitsPerSample();
            sampleFrequency = musicTrack.getFirstResource().getSampleFrequency() == null ? 0 : musicTrack.getFirstResource().getSampleFrequency();
            channels = musicTrack.getFirstResource().getNrAudioChannels() == null ? 0 : musicTrack.getFirstResource().getNrAudioChannels();
            protocolInfo = musicTrack.getFirstResource().getProtocolInfo().toString();
            size = musicTrack.getFirstResource().getSize() != null ? musicTrack.getFirstResource().getSize() : 0;
        }
        try {
            // getOriginalTrackNumber returns an Integer, and unboxing null throws a
            // NullPointerException. The catch turns a missing track number into 0.
            trackNo = musicTrack.getOriginalTrackNumber();
        } catch (NullPointerException ex) {
            trackNo = 0;
        }
        objectClass = musicTrack.getClazz().getValue();
        genre = musicTrack.getFirstGenre();
        String durationStr = musicTrack.getFirstResource() == null ? null : musicTrack.getFirstResource().getDuration();
        // Without a resource or duration, "00:00:00" is parsed, so duration ends up 0.
        durationStr = (durationStr == null ? "00:00:00" : durationStr);
        // The fraction is cut before parsing. For example, "0:03:25.500" becomes "0:03:25", which
        // fromTimeString turns into 205 seconds.
        int dotIdx = durationStr.indexOf(".");
        if (dotIdx != -1)
            durationStr = durationStr.substring(0, dotIdx);
        duration = (int) ModelUtil.fromTimeString(durationStr);
        durationText = MediaServerUtil.toTimeString(duration);
        // This must be the last step, because the XML helper reads the track and not this object.
        metadata = MetadataXmlHelper.getMetadata(musicTrack);
    }

    public MusicTrack getMusicTrack() {
        return musicTrack;
    }

    public String getKey() {
        // The key is the stripped URI, so two playables with the same resource path share a key.
        return getURI();
    }

    @Override
    public boolean isReady() {
        // All data is copied at construction, so the item reports ready at once. prepare does no
        // work and never calls its listener.
        return true;
    }

    public void prepare(IPlayablePrepareListener listener) {
    }

    public String getURI() {
        return uri;
    }

    public String getMetaData() {
        return metadata;
    }

    public String getMimeType() {
        return mimeType;
    }

    public String getTitle() {
        return musicTrack.getTitle();
    }

    public String getDescription() {
        return musicTrack.getDescription();
    }

    public String getArtist() {
        return musicTrack.getCreator();
    }

    public String getAlbum() {
        return musicTrack.getAlbum();
    }

    public String getAlbumArt() {
        return albumArtUri;
    }

    public int getDuration() {
        return duration;
    }

    public String getDurationText() {
        return durationText;
    }

    public long getBitrate() {
        return bitrate;
    }

    public long getBitPerSample() {
        return bitPerSample;
    }

    public long getSampleFrequency() {
        return sampleFrequency;
    }

    public long getChannels() {
        return channels;
    }

    public long getSize() {
        return size;
    }

    public int getTrackNo() {
        return trackNo;
    }

    public String getProtocolInfo() {
        return protocolInfo;
    }

    public String getObjectClass() {
        return objectClass;
    }

    public String getGenre() {
        return genre;
    }


    public String getOwnerKey() {
        return ownerKey;
    }

    @Override
    public boolean sameAs(IPlayable other) {
        // Compares only the URIs, which both sides store with the query already removed. Two items
        // with different titles but the same path count as the same.
        return getURI().equals(other.getURI());
    }

    public void setMusicTrack(MusicTrack musicTrack) {
        this.musicTrack = musicTrack;
    }

    public void setUri(String uri) {
        // Removes the query in the same way as the constructor. This keeps URIs set here
        // comparable with URIs taken from a MusicTrack.
        int qmarkIdx = uri.indexOf("?");
        if (qmarkIdx != -1)
            uri = uri.substring(0, qmarkIdx);
        this.uri = uri;
    }

    public void setMetadata(String metadata) {
        this.metadata = metadata;
    }

    public void setAlbumArtUri(String albumArtUri) {
        this.albumArtUri = albumArtUri;
    }

    public void setBitrate(long bitrate) {
        this.bitrate = bitrate;
    }

    public void setSampleFrequency(long sampleFrequency) {
        this.sampleFrequency = sampleFrequency;
    }

    public void setChannels(long channels) {
        this.channels = channels;
    }

    public void setDurationText(String durationText) {
        this.durationText = durationText;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void setOwnerKey(String ownerKey) {
        this.ownerKey = ownerKey;
    }

    public void setTrackNo(int trackNo) {
        this.trackNo = trackNo;
    }

    public void setProtocolInfo(String protocolInfo) {
        this.protocolInfo = protocolInfo;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public void setObjectClass(String objectClass) {
        this.objectClass = objectClass;
    }

    public void setGenre(String genre) {
        this.genre = genre;
    }

    @Override
    public boolean equals(Object o) {
        // Equality is delegated to sameAs, so it is URI equality; hashCode below hashes the same
        // field to stay consistent.
        return sameAs((IPlayable) o);
    }

    @Override
    public int hashCode() {
        // Follows equals: equal playables have the same URI.
        return uri == null ? 0 : uri.hashCode();
    }
}
