/*
 * Callback pair telling a caller whether preparing a playable succeeded or failed.
 */
package com.renridor.playbacklib;

public interface IPlayablePrepareListener {
    void onPrepared();

    void onFailed();
}
