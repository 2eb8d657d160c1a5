package com.renridor.dlnalib.dmc;

import com.renridor.dlnalib.LogUtil;
import com.renridor.playbacklib.IPlayable;
import com.renridor.playbacklib.IPlayablePrepareListener;
import com.renridor.playbacklib.IPlayback;
import com.renridor.playbacklib.IPlaybackListener;
import com.renridor.playbacklib.IPlaylist;
import com.renridor.playbacklib.PlayShuffle;
import com.renridor.playbacklib.PlaybackState;
import com.renridor.playbacklib.PlaylistImpl;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * State and events shared by the controllers. Each fire method runs the controller's own
 * callback first and then the listeners, so a controller reacts (e.g. sends Play after a URI was
 * set) before the screens hear of it.
 */
public abstract class BaseMediaController implements IPlayback, IPlaybackListener {
    private static final String TAG = BaseMediaController.class.getSimpleName();
    /**
     * How long setURI waits for a playable to resolve its stream.
     */
    protected static final long PREPARE_TIMEOUT_SECONDS = 30;

    protected IPlaylist playlist;
    protected PlaybackState playbackState = PlaybackState.INITIAL;
    protected IPlayable currentPlayable;
    protected int elapsed;
    protected int duration;
    /**
     * True once this controller has set a URI on its player; false after another controller took
     * the player over.
     */
    protected boolean isActive;
    /**
     * True from setURI until the player reports PLAYING, so the stop that precedes a new URI is
     * not taken for the end of a track.
     */
    protected boolean isSwitching;
    protected boolean autoNext = true;
    protected boolean autoVolumeUpdate = true;
    protected boolean rapidVolumeUpdate = false;
    protected final List<IPlaybackListener> listeners = new CopyOnWriteArrayList<>();

    protected BaseMediaController(PlayShuffle shuffle, List<IPlayable> playlist) {
        this.playlist = new PlaylistImpl(shuffle, playlist);
    }

    /**
     * Makes the playable current and, when it is not ready, waits until it has resolved its URI
     * and metadata, which the subclasses read as soon as this returns.
     */
    @Override
    public boolean setURI(IPlayable playable) {
        currentPlayable = playable;
        isActive = true;
        isSwitching = true;
        fireOnSwitching(playable);
        if (playable == null || playable.isReady()) {
            return playable != null;
        }
        final boolean[] prepared = new boolean[1];
        final CountDownLatch latch = new CountDownLatch(1);
        playable.prepare(new IPlayablePrepareListener() {
            @Override
            public void onPrepared() {
                prepared[0] = true;
                latch.countDown();
            }

            @Override
            public void onFailed() {
                latch.countDown();
            }
        });
        try {
            latch.await(PREPARE_TIMEOUT_SECONDS, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (!prepared[0]) {
            LogUtil.d(TAG, "prepare failed: " + playable.getTitle());
            fireOnFailure("Cannot play " + playable.getTitle());
        }
        return prepared[0];
    }

    /**
     * The base keeps the requested state for controllers that get no events from their player;
     * players that send events overwrite it.
     */
    @Override
    public boolean play() {
        playbackState = PlaybackState.PLAYING;
        return true;
    }

    @Override
    public boolean pause() {
        playbackState = PlaybackState.PAUSED;
        return true;
    }

    @Override
    public boolean stop() {
        playbackState = PlaybackState.STOPPED;
        return true;
    }

    @Override
    public boolean triggerPlayPause() {
        return true;
    }

    @Override
    public IPlayable getPlayable() {
        return currentPlayable;
    }

    @Override
    public int getMinVolume() {
        return 0;
    }

    @Override
    public int getMaxVolume() {
        return 100;
    }

    @Override
    public IPlaylist getPlaylist() {
        return playlist;
    }

    @Override
    public void setPlaylist(IPlaylist playlist) {
        this.playlist = playlist;
    }

    @Override
    public PlayShuffle getPlayShuffle() {
        return playlist.getPlayShuffle();
    }

    @Override
    public void setPlayShuffle(PlayShuffle playShuffle) {
        playlist.setPlayShuffle(playShuffle);
    }

    @Override
    public PlaybackState getPlaybackState() {
        return playbackState;
    }

    @Override
    public boolean isActive() {
        return isActive;
    }

    @Override
    public void addListener(IPlaybackListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    @Override
    public void removeListener(IPlaybackListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void OnMetadataChanged(IPlayable playable) {
    }

    protected void fireOnSetURI(IPlayable playable) {
        OnSetURI(playable);
        for (IPlaybackListener listener : listeners) {
            listener.OnSetURI(playable);
        }
    }

    protected void fireOnSetNextURI(IPlayable playable) {
        OnSetNextURI(playable);
        for (IPlaybackListener listener : listeners) {
            listener.OnSetNextURI(playable);
        }
    }

    protected void fireOnSwitching(IPlayable playable) {
        OnSwitching(playable);
        for (IPlaybackListener listener : listeners) {
            listener.OnSwitching(playable);
        }
    }

    protected void fireOnPlaying() {
        playbackState = PlaybackState.PLAYING;
        isSwitching = false;
        OnPlaying();
        for (IPlaybackListener listener : listeners) {
            listener.OnPlaying();
        }
    }

    protected void fireOnPaused() {
        playbackState = PlaybackState.PAUSED;
        OnPaused();
        for (IPlaybackListener listener : listeners) {
            listener.OnPaused();
        }
    }

    protected void fireOnStopped() {
        playbackState = PlaybackState.STOPPED;
        OnStopped();
        for (IPlaybackListener listener : listeners) {
            listener.OnStopped();
        }
    }

    protected void fireOnCompletion() {
        OnCompletion();
        for (IPlaybackListener listener : listeners) {
            listener.OnCompletion();
        }
    }

    protected void fireOnStuck() {
        OnStuck();
        for (IPlaybackListener listener : listeners) {
            listener.OnStuck();
        }
    }

    public void fireOnOverridden() {
        isActive = false;
        OnOverridden();
        for (IPlaybackListener listener : listeners) {
            listener.OnOverridden();
        }
    }

    protected void fireOnFailure(String msg) {
        OnFailure(msg);
        for (IPlaybackListener listener : listeners) {
            listener.OnFailure(msg);
        }
    }

    protected void fireOnVolumeChanged(int volume) {
        OnVolumeChanged(volume);
        for (IPlaybackListener listener : listeners) {
            listener.OnVolumeChanged(volume);
        }
    }

    protected void fireOnPositionChanged(long elapsed, long duration) {
        OnPositionChanged(elapsed, duration);
        for (IPlaybackListener listener : listeners) {
            listener.OnPositionChanged(elapsed, duration);
        }
    }

    protected void fireOnMetadataChanged(IPlayable playable) {
        OnMetadataChanged(playable);
        for (IPlaybackListener listener : listeners) {
            listener.OnMetadataChanged(playable);
        }
    }
}
