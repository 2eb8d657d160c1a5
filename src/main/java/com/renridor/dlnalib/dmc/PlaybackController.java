/*
 * Drives a UPnP/DLNA media renderer through a Cling control point: AVTransport actions (set URI,
 * play, pause, stop, seek) and RenderingControl volume actions are each sent as asynchronous
 * callbacks. The constructor rejects devices that are not renderers, looks up both services,
 * subscribes to AVTransport GENA events and starts a background thread that calls updateStatus
 * once a second. Renderer state arrives two ways: LastChange events parsed in the subscription
 * callback, and periodic GetPositionInfo and GetVolume polls. Both write the shared elapsed,
 * duration and volume fields and raise the fire* notifications. The On* handlers chain the
 * playback flow: a stop while active becomes a completion, a completion moves to the next item
 * when autoNext is set, and a stuck report stops playback.
 */
package com.renridor.dlnalib.dmc;

import android.text.TextUtils;

import com.renridor.dlnalib.HsDevice;
import com.renridor.dlnalib.HsUpnpException;
import com.renridor.dlnalib.HsUtil;
import com.renridor.dlnalib.LogUtil;
import com.renridor.dlnalib.dms.model.MetadataXmlHelper;
import com.renridor.playbacklib.IPlayable;
import com.renridor.playbacklib.PlayShuffle;
import com.renridor.playbacklib.PlaybackState;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.fourthline.cling.controlpoint.ControlPoint;
import org.fourthline.cling.controlpoint.SubscriptionCallback;
import org.fourthline.cling.model.ModelUtil;
import org.fourthline.cling.model.action.ActionInvocation;
import org.fourthline.cling.model.gena.CancelReason;
import org.fourthline.cling.model.gena.GENASubscription;
import org.fourthline.cling.model.message.UpnpResponse;
import org.fourthline.cling.model.meta.Device;
import org.fourthline.cling.model.meta.Service;
import org.fourthline.cling.model.state.StateVariableValue;
import org.fourthline.cling.model.types.ServiceType;
import org.fourthline.cling.model.types.UnsignedIntegerTwoBytes;
import org.fourthline.cling.support.avtransport.callback.GetPositionInfo;
import org.fourthline.cling.support.avtransport.callback.GetTransportInfo;
import org.fourthline.cling.support.avtransport.callback.Pause;
import org.fourthline.cling.support.avtransport.callback.Play;
import org.fourthline.cling.support.avtransport.callback.Seek;
import org.fourthline.cling.support.avtransport.callback.SetAVTransportURI;
import org.fourthline.cling.support.avtransport.callback.Stop;
import org.fourthline.cling.support.avtransport.lastchange.AVTransportLastChangeParser;
import org.fourthline.cling.support.avtransport.lastchange.AVTransportVariable;
import org.fourthline.cling.support.lastchange.LastChange;
import org.fourthline.cling.support.model.PositionInfo;
import org.fourthline.cling.support.model.SeekMode;
import org.fourthline.cling.support.model.TransportInfo;
import org.fourthline.cling.support.model.TransportState;
import org.fourthline.cling.support.model.TransportStatus;
import org.fourthline.cling.support.renderingcontrol.callback.GetVolume;
import org.fourthline.cling.support.renderingcontrol.callback.SetVolume;

/**
 * Playback controller bound to a single renderer; the playback fields it updates (elapsed,
 * duration, playbackState, isActive, isSwitching, currentPlayable) are inherited rather than
 * declared here.
 */
public class PlaybackController extends BaseMediaController {
    private static final String TAG = PlaybackController.class.getSimpleName();
    /**
     * Tick length of the update thread; elapsed grows by one per tick, so it counts seconds only
     * because this is 1000 ms.
     */
    protected static final int UPDATE_INTERVAL = 1000; // ms
    /**
     * AVTransport instance whose values are read from each LastChange event.
     */
    protected static final int INSTANCE_ID = 0;
    /**
     * Highest value of loopCounter; the counter runs 0 through 4, so each checkpoint comes round
     * once every five ticks, about every five seconds.
     */
    protected static final int UPDATE_COUNTER = 4;
    protected static final int POSITION_CHECK_POINT = 2; // update position on the POSITION_CHECK_POINT + 1 update
    /**
     * loopCounter value at which volume is polled when rapidVolumeUpdate is off.
     */
    protected static final int VOLUME_CHECK_POINT = 0;
    /**
     * Key of the evented state variable that carries the LastChange XML text.
     */
    protected static final String LAST_CHANGE = "LastChange";
    /**
     * Repeated non-zero position replies tolerated before the renderer counts as stuck.
     */
    protected static final int MAX_STUCK_COUNTER = 4;
    /**
     * zeroCounter climbs to 15; the next zero reply, the sixteenth in a row, fires stuck.
     */
    protected static final int MAX_ZERO_COUNTER = 15;
    /**
     * Seconds before the end during which the mid-track position poll is skipped.
     */
    protected static final int ALMOST_COMPLETE_ELAPSED = 5; // almost complete

    protected final ControlPoint controlPoint;
    protected final HsDevice device;
    protected final Service avTransport;
    protected final Service renderingControl;
    protected TransportState transportState;
    /**
     * True while a SetVolume request is in flight and cleared in both its callbacks; while set,
     * getVolume returns latestSetVolume and volume readings are dropped.
     */
    protected boolean isSettingVolume;
    /**
     * True while a Seek is in flight; it blocks a second seek and pauses the local position tick.
     */
    protected boolean isSeekingPosition;
    /**
     * Guards against overlapping GetPositionInfo requests; updateStatus also clears it on every
     * tick.
     */
    protected boolean isGettingPosition;
    /**
     * Set when the GENA subscription is established and cleared when it fails or ends;
     * subscriptionEvent does nothing while it is true.
     */
    protected boolean isSubscribed;
    /**
     * Volume last confirmed by the renderer, either from a GetVolume reply or from a successful
     * SetVolume.
     */
    protected int latestVolume;
    /**
     * Consecutive position replies that repeat lastElapsed.
     */
    protected int stuckCounter = 0;
    /**
     * Consecutive position replies that report zero elapsed.
     */
    protected int zeroCounter = 0;
    /**
     * Last non-zero elapsed value reported by the renderer, used to detect a frozen position.
     */
    protected int lastElapsed = 0;
    /**
     * Newest volume requested by a caller; it can run ahead of latestVolume while a set is in
     * flight.
     */
    protected int latestSetVolume;
    /**
     * Sequence number of the last accepted GENA event; it is reset to -1 on subscribing so that
     * the first event, sequence 0, passes.
     */
    protected long lastChangeSequence;
    protected Thread updateThread;
    /**
     * Loop of updateThread: it runs updateStatus and sleeps one interval, repeating until dispose
     * clears isRunning.
     */
    private class UpdateTimer implements Runnable {
        @Override
        public void run() {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
            while (isRunning) {
                // Any Throwable, including an interrupt of the sleep, is only printed, so a
                // failing tick never ends the loop.
                try {
                    updateStatus();
                    Thread.sleep(UPDATE_INTERVAL);
                } catch (final Throwable e) {
                    e.printStackTrace();
                }
            }
        }
    }
    /**
     * Tick counter cycling 0 to UPDATE_COUNTER; it selects which ticks poll position and volume.
     */
    private int loopCounter = 0;
    /**
     * One tick: advances the local position estimate, polls the renderer when due and steps
     * loopCounter. Example with duration 200 and elapsed 100: the tick raises elapsed to 101 and,
     * if loopCounter is 2, asks the renderer for the real position.
     */
    private void updateStatus() {
        // Position only advances while playing and not seeking, so the local count cannot
        // overwrite a seek that is still pending.
        if (this.playbackState.equals(PlaybackState.PLAYING) && !isSeekingPosition) {
            // Listeners get the value from before this tick's increment.
            fireOnPositionChanged(this.elapsed, this.duration);
            // Zero duration means the length is unknown: elapsed just counts up, the renderer is
            // not polled and playback is never stopped here.
            if (this.duration == 0) {
                ++elapsed;
            }
            else {
                // Clearing the guard each tick means a position reply that never arrives blocks
                // polling for at most one tick.
                isGettingPosition = false;
                // At elapsed 0 (just started, reset, or synced to a renderer reporting 0) the
                // renderer is polled every tick until it reports progress; those zero replies
                // drive zeroCounter.
                if (elapsed == 0) {
                    getPositionInfo();
                }
                else if (elapsed < duration) {
                    ++elapsed;
                    // Example with duration 200: at elapsed 196, 196 + 5 = 201 > 200, so the poll
                    // is skipped; at elapsed 195 the sum is 200, not greater, so the poll still
                    // runs.
                    final boolean nearComplete = (elapsed + ALMOST_COMPLETE_ELAPSED) > duration;
                    if (!nearComplete && loopCounter == POSITION_CHECK_POINT) {
                        getPositionInfo();
                    }
                }
                else if (elapsed == duration) {
                    if (isActive && !isSwitching) stop();
                }
            }
        }
        // Volume is not polled while a set is in flight, so a stale reading cannot undo the
        // requested level.
        if (autoVolumeUpdate && !isSettingVolume) {
            if (rapidVolumeUpdate) {
                getVolume();
            }
            else {
                // With rapidVolumeUpdate off, volume is read only when loopCounter is 0, once per
                // five ticks.
                switch (loopCounter) {
                    case VOLUME_CHECK_POINT:
                        getVolume();
                }
            }
        }
        // The counter runs 0,1,2,3,4,0 and so on, five ticks per cycle.
        if (loopCounter == UPDATE_COUNTER) loopCounter = 0;
        else ++loopCounter;
    }

    protected boolean isRunning;

    /**
     * Uses the default shuffle and an empty playlist.
     */
    public PlaybackController(final ControlPoint controlPoint, final HsDevice device) throws HsUpnpException {
        this(controlPoint, device, PlayShuffle.getDefault());
    }

    public PlaybackController(final ControlPoint controlPoint, final HsDevice device, final PlayShuffle shuffle) throws HsUpnpException {
        this(controlPoint, device, shuffle, new ArrayList<IPlayable>());
    }

    /**
     * Throws ILLEGAL_DEVICE_TYPE before any field is set if the device is not a renderer.
     */
    public PlaybackController(final ControlPoint controlPoint, final HsDevice device, final PlayShuffle shuffle, final List<IPlayable> playlist) throws HsUpnpException {
        super(shuffle, playlist);
        if (!device.isDmr()) throw new HsUpnpException(HsUpnpException.ErrorCode.ILLEGAL_DEVICE_TYPE);
        this.controlPoint = controlPoint;
        this.device = device;
        this.transportState = TransportState.NO_MEDIA_PRESENT;
        this.latestVolume = 0;
        this.isRunning = true;
        this.isSettingVolume = false;
        this.isSeekingPosition = false;
        this.isGettingPosition = false;
        this.isSubscribed = false;
        final Device<?, ?, ?> dev = device.getDevice();
        this.avTransport = dev.findService(new ServiceType("schemas-upnp-org", "AVTransport"));
        this.renderingControl = dev.findService(new ServiceType("schemas-upnp-org", "RenderingControl"));
        // Subscribing before the thread starts lets events update state from the first tick; from
        // here on the controller polls until dispose.
        subscriptionEvent();
        this.updateThread = new Thread(new UpdateTimer());
        this.updateThread.start();
    }

    @Override
    public String getKey() {
        return this.device.getKey();
    }

    /**
     * Resets the position counters for the new item, then loads it on the renderer. When the state
     * is not STOPPED, a Stop is sent first, and the new URI is set from its callback whether the
     * stop succeeded or failed, so the two actions never overlap. True only means the request was
     * started; the outcome arrives later through fireOnSetURI or fireOnFailure.
     */
    @Override
    public synchronized boolean setURI(final IPlayable playable) {
        // False for a null playable or one that could not be prepared; nothing is sent then.
        if (!super.setURI(playable)) return false;
        this.elapsed = 0;
        this.stuckCounter = 0;
        this.zeroCounter = 0;
        if (!playbackState.equals(PlaybackState.STOPPED)) {
            final Stop stop = new Stop(this.avTransport) {
                @Override
                public void success(ActionInvocation invocation) {
                    super.success(invocation);
                    setAVTransportURI(playable, true);
                }

                @Override
                public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
                    setAVTransportURI(playable, true);
                }
            };
            this.controlPoint.execute(stop);
        }
        else {
            setAVTransportURI(playable, true);
        }
        return true;
    }

    private String changeToHttp(String uri) {
        if (uri != null && uri.contains("https://")) {
            uri = uri.replace("https://", "http://");
        }
        return uri;
    }

    /**
     * tryChange allows exactly one retry on failure. A second failure is reported to the listeners.
     */
    private void setAVTransportURI(final IPlayable playable, final boolean tryChange) {
        final String uri = changeToHttp(playable.getURI());
        final String metaData = changeToHttp(playable.getMetaData());
        final SetAVTransportURI setAVTransportURI = new SetAVTransportURI(avTransport, uri, metaData) {
            @Override
            public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
                if (tryChange) {
                    setAVTransportURI(playable, false);
                } else {
                    fireOnFailure(defaultMsg);
                }
            }

            @Override
            public void success(ActionInvocation invocation) {
                super.success(invocation);
                fireOnSetURI(playable);
            }
        };
        this.controlPoint.execute(setAVTransportURI);
    }

    @Override
    public boolean setNextURI(final IPlayable playable) {
        return false;
    }

    @Override
    public boolean play() {
        super.play();
        final Play play = new Play(this.avTransport) {
            @Override
            public void success(ActionInvocation invocation) {
                super.success(invocation);
            }

            @Override
            public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {

            }
        };
        this.controlPoint.execute(play);
        return true;
    }

    @Override
    public boolean pause() {
        // Same pattern as play: base state first, then Pause, with failures ignored.
        super.pause();
        final Pause pause = new Pause(this.avTransport) {
            @Override
            public void success(ActionInvocation invocation) {
                super.success(invocation);
            }

            @Override
            public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {

            }
        };
        this.controlPoint.execute(pause);
        return true;
    }

    @Override
    public boolean stop() {
        // Same pattern as play: base state first, then Stop, with failures ignored.
        super.stop();
        final Stop stop = new Stop(this.avTransport) {
            @Override
            public void success(ActionInvocation invocation) {
                super.success(invocation);
            }

            @Override
            public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {

            }
        };
        this.controlPoint.execute(stop);
        return true;
    }

    @Override
    public boolean triggerPlayPause() {
        super.triggerPlayPause();
        if (this.playbackState.equals(PlaybackState.PLAYING)) {
            return pause();
        }
        else if (this.playbackState.equals(PlaybackState.PAUSED)) {
            return play();
        }
        else if (getPlayable() != null) {
            return setURI(getPlayable());
        }
        return false;
    }

    @Override
    public boolean next(boolean isNext, boolean fromUser) {
        final IPlayable playable = this.playlist.nextPlayable(isNext, fromUser);
        if (playable == null) {
            return false;
        }
        else {
            return setURI(playable);
        }
    }

    @Override
    public boolean seek(final String position) {
        LogUtil.d(TAG, "seek " + position + ", " + ModelUtil.toTimeString(this.duration) + ", " + getPlayer());

        if (isSeekingPosition) return false;
        isSeekingPosition = true;
        final Seek seek = new Seek(this.avTransport, SeekMode.REL_TIME, position) {
            @Override
            public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
                isSeekingPosition = false;
                fireOnFailure(defaultMsg);
            }

            @Override
            public void success(ActionInvocation invocation) {
                super.success(invocation);
                isSeekingPosition = false;
                elapsed = (int) ModelUtil.fromTimeString(position);
            }
        };
        controlPoint.execute(seek);
        return true;
    }

    @Override
    public boolean seek(final long position) {
        LogUtil.d(TAG, "seek " + position + ", " + this.duration);
        return seek(ModelUtil.toTimeString(position));
    }

    /**
     * Reads the transport state once and routes it through stateEventReceived, just like an
     * evented state; failures are ignored.
     */
    private void getTransportState() {
        final GetTransportInfo transportInfo = new GetTransportInfo(this.avTransport) {
            @Override
            public void received(ActionInvocation invocation, TransportInfo result) {
                stateEventReceived(result.getCurrentTransportState());
            }

            @Override
            public void failure(ActionInvocation actionInvocation, UpnpResponse upnpResponse, String defaultMsg) {

            }
        };
        controlPoint.execute(transportInfo);
    }

    /**
     * Asks the renderer for its position and resyncs the local estimate. A zero reply only counts
     * toward zeroCounter. A non-zero reply resets zeroCounter and is compared with lastElapsed.
     * Example: replies 30, 30, 30, 30, 30 set lastElapsed on the first, then raise stuckCounter to
     * 4 on the fifth and fire stuck.
     */
    private void getPositionInfo() {
        if (isGettingPosition) return;
        isGettingPosition = true;
        final GetPositionInfo getPositionInfo = new GetPositionInfo(this.avTransport) {
            @Override
            public void received(ActionInvocation invocation, PositionInfo result) {
                isGettingPosition = false;
                // A reply that arrives after a pause or stop must not move elapsed.
                if (!playbackState.equals(PlaybackState.PLAYING)) {
                    return;
                }
                final int realElapsed = (int) result.getTrackElapsedSeconds();
                final int realDuration = (int) result.getTrackDurationSeconds();
                LogUtil.d(TAG, "realElapsed " + realElapsed + ", elapsed " + elapsed + ", realDuration " + realDuration + ", duration " + duration + ", " + getPlayer());

                // sync elapsed with the renderer
                if (realElapsed != elapsed) {
                    elapsed = realElapsed;
                }
                // update duration from the renderer if the playable has a duration
                if (currentPlayable.getDuration() != 0
                        && realDuration != 0
                        && realDuration != duration) {
                    duration = realDuration;
                }
                if (realElapsed != 0) {
                    // still playing, don't complete
                    zeroCounter = 0;
                }
                else {
                    if (zeroCounter == MAX_ZERO_COUNTER) {
                        zeroCounter = 0;
                        fireOnStuck();
                    }
                    else {
                        ++zeroCounter;
                    }
                    // Returning here keeps zero replies out of the stuck check below, so
                    // lastElapsed only ever holds non-zero values.
                    return;
                }
                if (lastElapsed == realElapsed) {
                    ++stuckCounter;
                }
                else {
                    stuckCounter = 0;
                    lastElapsed = realElapsed;
                }
                if (stuckCounter == MAX_STUCK_COUNTER) {
                    stuckCounter = 0;
                    fireOnStuck();
                }
            }

            @Override
            public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
                isGettingPosition = false;
                fireOnFailure(defaultMsg);
            }
        };
        controlPoint.execute(getPositionInfo);
    }

    @Override
    public synchronized boolean setVolume(final int volume) {
        if (volume > this.getMaxVolume() || volume < this.getMinVolume()) return true;
        LogUtil.d(TAG, "setVolume: " + volume + ", " + getPlayer());
        latestSetVolume = volume;
        if (isSettingVolume) return false;
        isSettingVolume = true;
        final SetVolume setVolume = new SetVolume(this.renderingControl, volume) {
            @Override
            public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
                isSettingVolume = false;
                fireOnFailure(defaultMsg);
            }

            @Override
            public void success(ActionInvocation invocation) {
                super.success(invocation);
                isSettingVolume = false;
                final int targetVolume = ((UnsignedIntegerTwoBytes) invocation.getInput("DesiredVolume").getValue()).getValue().intValue();
                latestVolume = targetVolume;
                if (targetVolume != latestSetVolume)
                    setVolume(latestSetVolume);
            }
        };
        this.controlPoint.execute(setVolume);
        return true;
    }

    @Override
    public int getVolume() {
        if (isSettingVolume) return latestSetVolume;
        final GetVolume getVolume = new GetVolume(this.renderingControl) {
            @Override
            public void received(ActionInvocation invocation, int currentVolume) {
                // A set started after this read was sent makes the reading stale, so it is
                // dropped.
                if (isSettingVolume) return;
                if (latestVolume != currentVolume) {
                    latestVolume = currentVolume;
                    latestSetVolume = currentVolume;
                    fireOnVolumeChanged(currentVolume);
                }
            }

            @Override
            public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
                fireOnFailure(defaultMsg);
            }
        };
        this.controlPoint.execute(getVolume);
        return latestVolume;
    }

    @Override
    public String getPlayer() {
        return device.getName();
    }

    @Override
    public void dispose() {
        this.isRunning = false;
        // Events still arriving from the renderer no longer lead to completion and auto-next.
        this.isActive = false;
        listeners.clear();
    }

    @Override
    public void OnFailure(String msg) {

    }

    @Override
    public void OnSetURI(IPlayable playable) {
        elapsed = 0;
        duration = playable.getDuration();
        play();
    }

    @Override
    public void OnSetNextURI(IPlayable playable) {

    }

    @Override
    public void OnSwitching(IPlayable playable) {

    }

    @Override
    public void OnStopped() {
        LogUtil.d(TAG, "OnStopped: " + getPlayer() + " isSwitching: " + isSwitching);
        this.elapsed = 0;
        this.stuckCounter = 0;
        this.zeroCounter = 0;
        if (isActive && !isSwitching) {
            isSwitching = true;
            fireOnCompletion();
        }
    }

    @Override
    public void OnPlaying() {

    }

    @Override
    public void OnPaused() {

    }

    @Override
    public void OnVolumeChanged(int volume) {

    }

    @Override
    public void OnPositionChanged(long elapsed, long duration) {

    }

    @Override
    public void OnOverridden() {

    }

    @Override
    public void OnStuck() {
        LogUtil.i(TAG, "OnStuck: " + getPlayer());
        if (isActive && !isSwitching) stop();
    }

    @Override
    public void OnCompletion() {
        LogUtil.d(TAG, "OnCompletion: " + getPlayer());
        if (autoNext) {
            next(true, false);
        }
    }

    /**
     * Subscribes to AVTransport events unless already subscribed. Each event is filtered by
     * sequence, and its LastChange text is patched so that embedded XML and URIs are escaped
     * before parsing. State, status, metadata, duration and track URI are each passed to their
     * handler when present.
     */
    public void subscriptionEvent() {
        if (isSubscribed) return;
        this.lastChangeSequence = -1;
        SubscriptionCallback callback = new SubscriptionCallback(this.avTransport) {
            @Override
            protected void failed(GENASubscription genaSubscription, UpnpResponse upnpResponse, Exception e, String msg) {
                LogUtil.i(TAG, "subscription failed: " + genaSubscription.toString() + ", " + getPlayer());
                isSubscribed = false;
            }

            @Override
            protected void established(GENASubscription genaSubscription) {
                LogUtil.i(TAG, "subscription established: " + genaSubscription.toString() + ", " + getPlayer());
                isSubscribed = true;
            }

            @Override
            protected void ended(GENASubscription genaSubscription, CancelReason cancelReason, UpnpResponse upnpResponse) {
                LogUtil.i(TAG, "subscription ended: " + genaSubscription.toString() + ", " + getPlayer());
                isSubscribed = false;
            }

            @Override
            protected void eventReceived(GENASubscription genaSubscription) {
                long currSeq = genaSubscription.getCurrentSequence().getValue();
                LogUtil.d(TAG, "avEvent: current " + currSeq + ", last " + lastChangeSequence + ", " + getPlayer());
                // An event with a lower sequence than the last accepted one is out of order and
                // dropped; an equal sequence is still processed.
                if (currSeq < lastChangeSequence) return;
                lastChangeSequence = currSeq;
                @SuppressWarnings("unchecked") final Map<String, StateVariableValue> map = genaSubscription.getCurrentValues();
                if (!map.containsKey(LAST_CHANGE)) return;

                String lastChangeValue = map.get(LAST_CHANGE).toString();
                // Track metadata may come as raw XML inside the val attribute, which the
                // LastChange parser cannot read; a value starting with < is escaped in place,
                // while already escaped values do not start with < and are left alone.
                Pattern pattern = Pattern.compile("<CurrentTrackMetaData val=\"(.*?)\"/>");
                Matcher matcher = pattern.matcher(lastChangeValue);
                if (matcher.find()) {
                    String metaDataValue = matcher.group(1);
                    LogUtil.d(TAG, "metadata = " + metaDataValue);
                    if (metaDataValue != null && metaDataValue.startsWith("<")) {
                        metaDataValue = HsUtil.escapeXml(metaDataValue);
                        lastChangeValue = lastChangeValue.replace(matcher.group(1), metaDataValue);
                    }
                }

                // The track URI is escaped whatever it holds, so characters such as & in a query
                // string become entities before parsing.
                pattern = Pattern.compile("<CurrentTrackURI val=\"(.*?)\"/>");
                matcher = pattern.matcher(lastChangeValue);
                if (matcher.find()) {
                    String uriValue = matcher.group(1);
                    if (uriValue != null) {
                        uriValue = HsUtil.escapeXml(uriValue);
                        lastChangeValue = lastChangeValue.replace(matcher.group(1), uriValue);
                    }
                }

                LogUtil.i(TAG, "lastChangeString = " + lastChangeValue);
                try {
                    final LastChange lastChange = new LastChange(new AVTransportLastChangeParser(), lastChangeValue);

                    final AVTransportVariable.TransportState state = lastChange.getEventedValue(INSTANCE_ID, AVTransportVariable.TransportState.class);
                    if (state != null) {
                        LogUtil.d(TAG, "state event value: " + state.getValue());
                        stateEventReceived(state.getValue());
                    }
                    else if (lastChangeValue.contains("<TransportState val=\"STOPPED\"/>")
                            || lastChangeValue.contains("<CurrentTransportActions val=\"Play\" />")) {
                        stateEventReceived(TransportState.STOPPED);
                    }

                    final AVTransportVariable.TransportStatus status = lastChange.getEventedValue(INSTANCE_ID, AVTransportVariable.TransportStatus.class);
                    if (status != null) {
                        LogUtil.d(TAG, "status event value: " + status.getValue());
                        statusEventReceived(status.getValue());
                    }

                    // Metadata parsing has its own catch, so a bad metadata value still lets
                    // duration and track URI be handled.
                    try {
                        final AVTransportVariable.CurrentTrackMetaData metaData = lastChange.getEventedValue(INSTANCE_ID, AVTransportVariable.CurrentTrackMetaData.class);
                        if (metaData != null) {
                            metaDataEventReceived(metaData.getValue());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    final AVTransportVariable.CurrentTrackDuration duration = lastChange.getEventedValue(INSTANCE_ID, AVTransportVariable.CurrentTrackDuration.class);
                    if (duration != null) {
                        durationEventReceived(duration.getValue());
                    }

                    final AVTransportVariable.CurrentTrackURI uri = lastChange.getEventedValue(INSTANCE_ID, AVTransportVariable.CurrentTrackURI.class);
                    if (uri != null) {
                        trackURIEventReceived(uri.getValue());
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            protected void eventsMissed(GENASubscription genaSubscription, int i) {

            }
        };
        controlPoint.execute(callback);
    }

    /**
     * An error status is handled like the end of the item: completion fires once, guarded by
     * isSwitching.
     */
    private void statusEventReceived(final TransportStatus status) {
        if (status.equals(TransportStatus.ERROR_OCCURRED)) {
            if (isActive && !isSwitching) {
                isSwitching = true;
                fireOnCompletion();
            }
        }
    }

    /**
     * While active, a track URI that differs from the current playable's URI means the renderer is
     * playing something else, and this is reported as overridden.
     */
    private void trackURIEventReceived(final URI uri) {
        if (isActive && uri != null && currentPlayable != null && !currentPlayable.getURI().equals(uri.toString())) {
            fireOnOverridden();
        }
    }

    /**
     * Evented durations are taken only for playables with a non-zero duration; a value that
     * converts to 0 is ignored. Example: "00:03:20" sets duration to 200.
     */
    private void durationEventReceived(final String duration) {
        if (this.currentPlayable != null && this.currentPlayable.getDuration() != 0 && !TextUtils.isEmpty(duration)) {
            final int d = (int) ModelUtil.fromTimeString(duration);
            if (d == 0) return;
            this.duration = d;
            LogUtil.d(TAG, "durationEventReceived: " + this.duration + ", " + getPlayer());
        }
    }

    /**
     * Turns the evented metadata into a playable; empty text or a null parse result is ignored.
     */
    private void metaDataEventReceived(final String metadata) {
        if (TextUtils.isEmpty(metadata)) return;
        final IPlayable playable = MetadataXmlHelper.getPlayableFromMetadata(metadata);
        if (playable == null) return;

        if (this.currentPlayable == null || !this.currentPlayable.getURI().equals(playable.getURI())) {
            // the renderer reports an item other than the current one
            fireOnMetadataChanged(playable);
        }
    }

    /**
     * Only STOPPED, PLAYING and PAUSED are forwarded; TRANSITIONING, INITIAL and CUSTOM produce no
     * notification.
     */
    private void stateEventReceived(final TransportState state) {
        final PlaybackState status = fromTransportState(state);
        switch (status) {
            case STOPPED:
                fireOnStopped();
                break;
            case PLAYING:
                fireOnPlaying();
                break;
            case PAUSED:
                fireOnPaused();
                break;
        }
    }

    /**
     * Maps UPnP transport states to playback states; NO_MEDIA_PRESENT becomes INITIAL, and any
     * state not listed, such as RECORDING, becomes CUSTOM.
     */
    public static PlaybackState fromTransportState(final TransportState state) {
        switch (state) {
            case STOPPED:
                return PlaybackState.STOPPED;
            case PLAYING:
                return PlaybackState.PLAYING;
            case PAUSED_PLAYBACK:
                return PlaybackState.PAUSED;
            case TRANSITIONING:
                return PlaybackState.TRANSITIONING;
            case NO_MEDIA_PRESENT:
                return PlaybackState.INITIAL;
        }
        return PlaybackState.CUSTOM;
    }
}
