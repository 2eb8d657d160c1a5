/*
 * Events a play queue reports: a new list, a changed current position, and failures.
 */
package com.renridor.playbacklib;

import java.util.List;

public interface IPlaylistListener {
    void OnPlaylistUpdated(List<IPlayable> newPlaylist);

    void OnCurrentPlayableChanged(int currentNo);

    void OnFailure(String msg);
}
