/*
 * Drives a UPnP media renderer through its AVTransport service, while the inherited base class
 * keeps the playlist and playback state. Each command first updates the base state and then sends
 * the matching AVTransport action through the shared ControlPoint. The ControlPoint runs actions
 * asynchronously, so a returned true means the request was queued, not that the renderer obeyed.
 * Renderer failures reach listeners later through fireOnFailure. Loading a track is a chain:
 * setURI sends Stop and then SetAVTransportURI, that action's success fires fireOnSetURI, and
 * OnSetURI resets the position and calls play.
 */
package com.renridor.dlnalib.dmc;

import com.renridor.dlnalib.HsDevice;
import com.renridor.dlnalib.HsUpnpException;
import com.renridor.dlnalib.LogUtil;
import com.renridor.playbacklib.IPlayable;
import com.renridor.playbacklib.PlayShuffle;
import com.renridor.playbacklib.PlaybackState;

import java.util.ArrayList;
import java.util.List;

import org.fourthline.cling.controlpoint.ControlPoint;
import org.fourthline.cling.model.ModelUtil;
import org.fourthline.cling.model.action.ActionInvocation;
import org.fourthline.cling.model.message.UpnpResponse;
import org.fourthline.cling.model.meta.Device;
import org.fourthline.cling.model.meta.Service;
import org.fourthline.cling.model.types.ServiceType;
import org.fourthline.cling.support.avtransport.callback.Pause;
import org.fourthline.cling.support.avtransport.callback.Play;
import org.fourthline.cling.support.avtransport.callback.SetAVTransportURI;
import org.fourthline.cling.support.avtransport.callback.Stop;

public class ServicePlaybackController extends BaseMediaController {
    private static final String TAG = ServicePlaybackController.class.getSimpleName();

    /**
     * Shared Cling control point; every action callback built in this class is submitted here.
     */
    protected final ControlPoint controlPoint;
    protected final HsDevice device;

    /**
     * Target of all transport actions; Cling's findService returns null when the renderer exposes
     * no such service.
     */
    protected final Service avTransport;
    protected final Service renderingControl;

    public ServicePlaybackController(ControlPoint controlPoint, HsDevice device) throws HsUpnpException {
        this(controlPoint, device, PlayShuffle.getDefault());
    }

    public ServicePlaybackController(ControlPoint controlPoint, HsDevice device, PlayShuffle playShuffle)
            throws HsUpnpException {
        this(controlPoint, device, playShuffle, new ArrayList<IPlayable>());
    }

    /**
     * All constructors end here. The base is initialized before the device check, so a device that
     * is not a renderer fails with ILLEGAL_DEVICE_TYPE only after super has run.
     */
    public ServicePlaybackController(ControlPoint controlPoint, HsDevice device, PlayShuffle playShuffle, List<IPlayable> playlist)
            throws HsUpnpException {
        super(playShuffle, playlist);

        if (!device.isDmr()) {
            throw new HsUpnpException(HsUpnpException.ErrorCode.ILLEGAL_DEVICE_TYPE);
        }

        this.controlPoint = controlPoint;
        this.device = device;

        // Both service lookups happen once, at construction, and the results are kept for the
        // controller's lifetime.
        Device<?, ?, ?> rendererDevice = device.getDevice();
        avTransport = rendererDevice.findService(new ServiceType("schemas-upnp-org", "AVTransport"));
        renderingControl = rendererDevice.findService(new ServiceType("schemas-upnp-org", "RenderingControl"));
    }

    @Override
    public String getKey() {
        return device.getKey();
    }

    @Override
    public synchronized boolean setURI(final IPlayable playable) {
        // Base state is updated first. A null playable, or one that could not be prepared,
        // returns false.
        if (!super.setURI(playable)) {
            return false;
        }

        // Only a successful SetAVTransportURI fires onSetURI. A rejected URI starts no playback and
        // is reported to the listeners.
        SetAVTransportURI callback = new SetAVTransportURI(avTransport, playable.getURI(), playable.getMetaData()) {
            @Override
            public void success(ActionInvocation invocation) {
                super.success(invocation);
                fireOnSetURI(playable);
            }

            @Override
            public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
                fireOnFailure(defaultMsg);
            }
        };

        // Stop is submitted before the new URI so the renderer leaves its current track. Its
        // failure handler is empty, so a failed Stop raises no fireOnFailure and does not hold
        // back the URI request.
        Stop stop = new Stop(avTransport) {
            @Override
            public void success(ActionInvocation invocation) {
                super.success(invocation);
            }

            @Override
            public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
            }
        };

        // The two actions are queued in this order, and the method returns without waiting for
        // either response.
        controlPoint.execute(stop);
        controlPoint.execute(callback);
        return true;
    }

    @Override
    public boolean play() {
        super.play();

        Play callback = new Play(avTransport) {
            @Override
            public void success(ActionInvocation invocation) {
                super.success(invocation);
            }

            @Override
            public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
                fireOnFailure(defaultMsg);
            }
        };

        controlPoint.execute(callback);
        return true;
    }

    @Override
    public boolean pause() {
        super.pause();

        Pause callback = new Pause(avTransport) {
            @Override
            public void success(ActionInvocation invocation) {
                super.success(invocation);
            }

            @Override
            public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
                fireOnFailure(defaultMsg);
            }
        };

        controlPoint.execute(callback);
        return true;
    }

    @Override
    public boolean stop() {
        super.stop();

        Stop callback = new Stop(avTransport) {
            @Override
            public void success(ActionInvocation invocation) {
                super.success(invocation);
            }

            @Override
            public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
                fireOnFailure(defaultMsg);
            }
        };

        controlPoint.execute(callback);
        return true;
    }

    @Override
    public int getVolume() {
        return 0;
    }

    @Override
    public int getMaxVolume() {
        return 100;
    }

    @Override
    public int getMinVolume() {
        return 0;
    }

    @Override
    public boolean setVolume(int percentage) {
        return true;
    }

    @Override
    public boolean triggerPlayPause() {
        super.triggerPlayPause();
        if (playbackState.equals(PlaybackState.PLAYING)) {
            return pause();
        } else if (playbackState.equals(PlaybackState.PAUSED)) {
            return play();
        } else if (getPlayable() == null) {
            return false;
        } else {
            return setURI(getPlayable());
        }
    }

    @Override
    public boolean next(boolean isNext, boolean fromUser) {
        IPlayable playable = playlist.nextPlayable(isNext, fromUser);
        if (playable == null) {
            return false;
        }
        return setURI(playable);
    }

    @Override
    public boolean setNextURI(IPlayable playable) {
        return false;
    }

    @Override
    public boolean seek(final String target) {
        LogUtil.d(TAG, "seek " + target + ", " + ModelUtil.toTimeString(duration));
        return true;
    }

    @Override
    public boolean seek(long position) {
        LogUtil.d(TAG, "seek " + position + ", " + duration);
        return seek(ModelUtil.toTimeString(position));
    }

    @Override
    public String getPlayer() {
        return device.getName();
    }

    @Override
    public void dispose() {
        listeners.clear();
    }

    @Override
    public void OnFailure(String msg) {
    }

    @Override
    public void OnSetURI(IPlayable item) {
        elapsed = 0;
        duration = item.getDuration();

        play();
    }

    @Override
    public void OnSetNextURI(IPlayable item) {
    }

    @Override
    public void OnSwitching(IPlayable item) {
    }

    @Override
    public void OnPlaying() {
    }

    @Override
    public void OnPaused() {
    }

    @Override
    public void OnStopped() {
    }

    @Override
    public void OnCompletion() {
    }

    @Override
    public void OnStuck() {
    }

    @Override
    public void OnOverridden() {
    }

    @Override
    public void OnPositionChanged(long current, long duration) {
    }

    @Override
    public void OnVolumeChanged(int percentage) {

    }
}
