/*
 * Adds a sharing mode on top of PlaybackController. While a share media server is attached, every
 * transport command goes to that server's ShareMediaController service, using this library's own
 * SetURI, Play, Pause and Stop callbacks instead of the inherited renderer path. Without a sharer,
 * each override defers unchanged to the superclass. In sharing mode a share lock, set by default,
 * makes each command return false without sending anything, so setShareLock(false) must be called
 * before shared control works.
 */
package com.renridor.dlnalib.dmc;

import com.renridor.dlnalib.HsDevice;
import com.renridor.dlnalib.HsUpnpException;
import com.renridor.dlnalib.dsms.service.callback.Pause;
import com.renridor.dlnalib.dsms.service.callback.Play;
import com.renridor.dlnalib.dsms.service.callback.SetURI;
import com.renridor.dlnalib.dsms.service.callback.Stop;
import com.renridor.playbacklib.IPlayable;
import com.renridor.playbacklib.PlayShuffle;
import com.renridor.playbacklib.PlaybackState;

import java.util.List;

import org.fourthline.cling.controlpoint.ControlPoint;
import org.fourthline.cling.model.action.ActionInvocation;
import org.fourthline.cling.model.message.UpnpResponse;
import org.fourthline.cling.model.meta.Service;
import org.fourthline.cling.model.types.ServiceType;

public class SharePlaybackController extends PlaybackController {
    /**
     * Null when not sharing; it is set together with shareMediaServer and isRendererSharing.
     */
    protected Service shareMediaController;
    protected HsDevice shareMediaServer;
    protected boolean isRendererSharing = false;
    /**
     * Starts true, so shared commands are refused until the controller is unlocked.
     */
    protected boolean isShareLock = true;

    public SharePlaybackController(ControlPoint controlPoint, HsDevice device) throws HsUpnpException {
        super(controlPoint, device);
    }

    public SharePlaybackController(ControlPoint controlPoint, HsDevice device, PlayShuffle playShuffle) throws HsUpnpException {
        super(controlPoint, device, playShuffle);
    }

    public SharePlaybackController(ControlPoint controlPoint, HsDevice device, PlayShuffle playShuffle, List<IPlayable> playlist) throws HsUpnpException {
        super(controlPoint, device, playShuffle, playlist);
    }

    /**
     * Null detaches the sharer and returns to direct renderer control, and a device for which
     * isSdms is true attaches. Any other device leaves the previous sharing state as it was.
     */
    public void setShareMediaServer(HsDevice sharer) {
        if (sharer == null) {
            isRendererSharing = false;
            shareMediaController = null;
            shareMediaServer = null;
        } else if (sharer.isSdms()) {
            isRendererSharing = true;
            shareMediaServer = sharer;

            // As with the renderer lookups, Cling returns null here if the sharer has no such
            // service.
            shareMediaController = sharer.getDevice().findService(new ServiceType("schemas-upnp-org", "ShareMediaController"));
        }
    }

    public boolean isShareLock() {
        return isShareLock;
    }

    public void setShareLock(boolean shareLock) {
        isShareLock = shareLock;
    }

    @Override
    public synchronized boolean setURI(IPlayable playable) {
        if (!isRendererSharing) {
            return super.setURI(playable);
        }

        if (isShareLock) {
            return false;
        }

        if (!playlist.currentPlayable().equals(playable)) {
            return false;
        }

        // The server is told which item to load by its playlist position from getCurrentNo(), not
        // by its URI or metadata.
        SetURI callback = new SetURI(shareMediaController, playlist.getCurrentNo()) {
            @Override
            public void success(ActionInvocation invocation) {
                super.success(invocation);
            }

            @Override
            public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
                super.failure(invocation, operation, defaultMsg);
            }
        };

        controlPoint.execute(callback);
        return true;
    }

    @Override
    public boolean play() {
        if (!isRendererSharing) {
            return super.play();
        }

        if (isShareLock) {
            return false;
        }

        // Play, Pause and Stop in sharing mode carry no arguments beyond the service, and their
        // callbacks only pass results on to their base class.
        Play callback = new Play(shareMediaController) {
            @Override
            public void success(ActionInvocation invocation) {
                super.success(invocation);
            }

            @Override
            public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
                super.failure(invocation, operation, defaultMsg);
            }
        };

        controlPoint.execute(callback);
        return true;
    }

    @Override
    public boolean pause() {
        if (!isRendererSharing) {
            return super.pause();
        }

        if (isShareLock) {
            return false;
        }

        Pause callback = new Pause(shareMediaController) {
            @Override
            public void success(ActionInvocation invocation) {
                super.success(invocation);
            }

            @Override
            public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
                super.failure(invocation, operation, defaultMsg);
            }
        };

        controlPoint.execute(callback);
        return true;
    }

    @Override
    public boolean stop() {
        if (!isRendererSharing) {
            return super.stop();
        }

        if (isShareLock) {
            return false;
        }

        Stop callback = new Stop(shareMediaController) {
            @Override
            public void success(ActionInvocation invocation) {
                super.success(invocation);
            }

            @Override
            public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
                super.failure(invocation, operation, defaultMsg);
            }
        };

        controlPoint.execute(callback);
        return true;
    }

    @Override
    public boolean triggerPlayPause() {
        if (!isRendererSharing) {
            return super.triggerPlayPause();
        }

        if (isShareLock) {
            return false;
        }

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
        if (!isRendererSharing) {
            return super.next(isNext, fromUser);
        }

        if (isShareLock) {
            return false;
        }

        IPlayable playable = playlist.nextPlayable(isNext, fromUser);
        if (playable == null) {
            return false;
        }

        return setURI(playable);
    }

    @Override
    public void fireOnOverridden() {
        boolean wasActive = isActive;

        super.fireOnOverridden();

        if (isRendererSharing) {
            isActive = wasActive;
        }
    }
}
