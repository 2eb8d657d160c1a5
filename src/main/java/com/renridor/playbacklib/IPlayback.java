/*
 * Controls a single player: it sets the current and the following item, runs the transport
 * commands, seeks, sets volume within the reported bounds, and holds a queue and a shuffle mode.
 * Listeners added here receive its state changes.
 */
package com.renridor.playbacklib;

/**
 * Controls one player. getKey identifies the player; next(false, ...) goes to the previous item.
 */
public interface IPlayback {
    String getKey();

    String getPlayer();

    boolean setURI(IPlayable playable);

    boolean setNextURI(IPlayable playable);

    boolean play();

    boolean pause();

    boolean stop();

    boolean triggerPlayPause();

    boolean next(boolean isNext, boolean fromUser);

    boolean seek(String hhmmss);

    boolean seek(long seconds);

    boolean setVolume(int volume);

    int getVolume();

    int getMinVolume();

    int getMaxVolume();

    IPlaylist getPlaylist();

    void setPlaylist(IPlaylist playlist);

    PlayShuffle getPlayShuffle();

    void setPlayShuffle(PlayShuffle playShuffle);

    IPlayable getPlayable();

    PlaybackState getPlaybackState();

    boolean isActive();

    void addListener(IPlaybackListener listener);

    void removeListener(IPlaybackListener listener);

    /**
     * In the app, a playback is disposed when another renderer is chosen or when it is reset, and
     * it is not used again afterwards.
     */
    void dispose();
}
