/*
 * Events a playback sends to its listeners: failures, current or next item set, transport changes,
 * volume, position, metadata and being overridden.
 */
package com.renridor.playbacklib;

public interface IPlaybackListener {
    void OnFailure(String msg);

    void OnSetURI(IPlayable playable);

    void OnSetNextURI(IPlayable playable);

    void OnSwitching(IPlayable playable);

    void OnPlaying();

    void OnPaused();

    void OnStopped();

    void OnCompletion();

    void OnStuck();

    void OnVolumeChanged(int volume);

    void OnPositionChanged(long elapsed, long duration);

    void OnMetadataChanged(IPlayable playable);

    void OnOverridden();
}
