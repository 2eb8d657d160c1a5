/*
 * States that a playback reports through getPlaybackState.
 */
package com.renridor.playbacklib;

public enum PlaybackState {
    INITIAL,
    STOPPED,
    PLAYING,
    PAUSED,
    TRANSITIONING,
    CUSTOM
}
