package com.renridor.primareairable;

import android.app.Application;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.renridor.airable.entity.BaseEntry;
import com.renridor.airable.entity.NormalEntry;
import com.renridor.airable.entity.PlayableEntry;
import com.renridor.airable.entity.ProgramEntry;
import com.renridor.airable.entity.SoundQuality;
import com.renridor.airable.entity.TrackEntry;
import com.renridor.airable.utils.TreeJsonParser;
import com.renridor.airable.utils.UrlBuilder;
import com.renridor.airable.utils.Utils;
import com.renridor.dlnalib.HsDevice;
import com.renridor.dlnalib.HsUpnpException;
import com.renridor.dlnalib.LogUtil;
import com.renridor.dlnalib.dmc.PlaybackController;
import com.renridor.okhttplib.OkHttpManager;
import com.renridor.playbacklib.IPlayable;
import com.renridor.playbacklib.IPlayback;
import com.renridor.playbacklib.IPlaylist;
import com.renridor.playbacklib.PlayShuffle;
import com.renridor.playbacklib.PlaybackState;
import com.renridor.playbacklib.PlaylistImpl;
import com.renridor.primareairable.data.AirableServices;
import com.renridor.primareairable.dialog.StreamQualityDialogFragment;
import com.renridor.primareairable.util.PreferenceUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.fourthline.cling.controlpoint.ControlPoint;
import org.json.JSONException;

/**
 * Holds what the screens share: the chosen renderer's playback, the play queue, the service being
 * browsed and the one playing, and program mode.
 */
public class PrimareAirApp extends Application {
    private static final String TAG = "PrimareAirApp";
    /**
     * How long after a track ended a program waits for the next item to start before it counts
     * its queue as used up.
     */
    private static final long PROGRAM_END_CHECK_MILLIS = 2000;

    public static PrimareAirApp instance;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private IPlaylist myPlaylist;
    private volatile IPlayback myPlayback;
    private volatile AirableServices browseService;
    private volatile AirableServices myPlayService;
    private volatile boolean isPlayingProgram;
    private volatile ProgramEntry programEntry;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        Fresco.initialize(this);
        UrlBuilder.init(getString(R.string.airable_base_url), getString(R.string.airable_secret),
                Utils.getDeviceIdentifier(this), Build.MODEL, Locale.getDefault().toString());
        myPlaylist = new PlaylistImpl();
    }

    /**
     * Follows the same resource qualifier that picks the tablet layouts.
     */
    public boolean isTablet() {
        return getResources().getBoolean(R.bool.is_tablet);
    }

    /**
     * Makes the tapped renderer the one every screen plays on; a device that is not a renderer is
     * refused.
     */
    public boolean onMediaRendererChosen(ControlPoint controlPoint, HsDevice device) {
        IPlayback playback;
        try {
            playback = new PlaybackController(controlPoint, device);
        } catch (HsUpnpException e) {
            LogUtil.d(TAG, "not a renderer: " + device);
            return false;
        }
        if (myPlayback != null) {
            myPlayback.dispose();
        }
        myPlayback = playback;
        return true;
    }

    /**
     * A new renderer needs nothing until it is chosen.
     */
    public void onUpnpDeviceAdded(String key) {
    }

    /**
     * When the renderer being played on goes away, its playback goes with it.
     */
    public void onUpnpDeviceRemoved(String key) {
        if (myPlayback != null && myPlayback.getKey().equals(key)) {
            resetMyPlayback();
        }
    }

    public IPlayback getMyPlayback() {
        return myPlayback;
    }

    public IPlaylist getMyPlaylist() {
        return myPlaylist;
    }

    public synchronized void resetMyPlayback() {
        IPlayback playback = myPlayback;
        myPlayback = null;
        myPlayService = null;
        isPlayingProgram = false;
        programEntry = null;
        if (playback != null) {
            playback.stop();
            playback.dispose();
        }
    }

    public AirableServices getBrowseService() {
        return browseService;
    }

    public void setBrowseService(AirableServices browseService) {
        this.browseService = browseService;
    }

    public AirableServices getMyPlayService() {
        return myPlayService;
    }

    public void setMyPlayService(AirableServices myPlayService) {
        this.myPlayService = myPlayService;
    }

    public boolean isPlayingProgram() {
        return isPlayingProgram;
    }

    public void setIsPlayingProgram(boolean isPlayingProgram) {
        this.isPlayingProgram = isPlayingProgram;
    }

    public ProgramEntry getProgramEntry() {
        return programEntry;
    }

    public void setProgramEntry(ProgramEntry programEntry) {
        this.programEntry = programEntry;
    }

    /**
     * Called after each track. A playing program whose queue has nothing after the current item,
     * and whose playback stays stopped, is fetched again and started from its first item.
     */
    public void checkReloadProgram() {
        if (!isPlayingProgram || myPlaylist.getNext() != null) {
            return;
        }
        handler.postDelayed(() -> {
            IPlayback playback = myPlayback;
            ProgramEntry program = programEntry;
            if (isPlayingProgram && program != null && playback != null && myPlaylist.getNext() == null
                    && playback.getPlaybackState() == PlaybackState.STOPPED) {
                reloadProgram(program, playback);
            }
        }, PROGRAM_END_CHECK_MILLIS);
    }

    private void reloadProgram(ProgramEntry program, final IPlayback playback) {
        LogUtil.d(TAG, "reload program: " + program.getUrl());
        OkHttpManager.getResponse(program.getUrl(), UrlBuilder.getAuthHeaderMap(), new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                BaseEntry entry;
                try {
                    entry = TreeJsonParser.parse(response.body().string(), null);
                } catch (JSONException e) {
                    e.printStackTrace();
                    return;
                }
                if (!(entry instanceof ProgramEntry) || playback != myPlayback) {
                    return;
                }
                // The queue is built as the browse screen builds it when a program is picked.
                SoundQuality quality = SoundQuality.getQualityByIndex(PreferenceUtil.getInt(PrimareAirApp.this, StreamQualityDialogFragment.KEY_QUALITY, 1));
                List<IPlayable> listing = new ArrayList<>();
                for (NormalEntry normalEntry : ((ProgramEntry) entry).getList()) {
                    if (normalEntry instanceof TrackEntry) {
                        ((TrackEntry) normalEntry).setSoundQuality(quality);
                        if (!((PlayableEntry) normalEntry).isAvailable()) {
                            continue;
                        }
                    }
                    if (normalEntry instanceof IPlayable) {
                        listing.add((IPlayable) normalEntry);
                    }
                }
                if (listing.isEmpty()) {
                    return;
                }
                myPlaylist.replace(listing);
                myPlaylist.setCurrentNo(0);
                myPlaylist.setPlayShuffle(PlayShuffle.getDefault());
                programEntry = (ProgramEntry) entry;
                playback.setURI(myPlaylist.currentPlayable());
            }
        });
    }

    /**
     * The share of the tablet's now-playing screen given to the player; the queue gets the rest.
     * The player side is about as wide as the screen is high.
     */
    public float getLayoutWeightForPlaybackLeft() {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        float weight = (float) Math.min(metrics.widthPixels, metrics.heightPixels)
                / Math.max(metrics.widthPixels, metrics.heightPixels);
        return Math.max(0.4f, Math.min(0.6f, weight));
    }
}
