package com.renridor.playbacklib;

/**
 * One item a playback can play. Items from a web service are only ready after prepare() has
 * resolved their stream URL and metadata.
 */
public interface IPlayable {
    String getKey();

    boolean sameAs(IPlayable other);

    boolean isReady();

    void prepare(IPlayablePrepareListener listener);

    String getURI();

    String getMetaData();

    String getMimeType();

    String getTitle();

    String getDescription();

    String getArtist();

    String getAlbum();

    String getAlbumArt();

    int getDuration();

    String getDurationText();

    long getBitrate();

    String getOwnerKey();
}
