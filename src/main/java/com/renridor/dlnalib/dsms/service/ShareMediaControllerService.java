/*
 * Serves the ShareMediaController UPnP actions on the local share server, driving the IPlayback
 * that the ShareMediaServer instance currently holds. After each action that touches playback, it
 * sets the current playable index and the playback's key as one LastChange on instance 0. It fires
 * that LastChange at once, so subscribers learn the new state after every call. The actions need a
 * playback set through setPlayback beforehand, since they read getPlayback without a null check.
 */
package com.renridor.dlnalib.dsms.service;

import com.renridor.dlnalib.dsms.ShareMediaServer;
import com.renridor.dlnalib.dsms.service.lastchange.ShareMediaControllerLastChangeParser;
import com.renridor.dlnalib.dsms.service.lastchange.ShareMediaControllerVariable;
import com.renridor.playbacklib.IPlayback;
import com.renridor.playbacklib.IPlaylist;

import java.beans.PropertyChangeSupport;

import org.fourthline.cling.binding.annotations.UpnpAction;
import org.fourthline.cling.binding.annotations.UpnpInputArgument;
import org.fourthline.cling.binding.annotations.UpnpService;
import org.fourthline.cling.binding.annotations.UpnpServiceId;
import org.fourthline.cling.binding.annotations.UpnpServiceType;
import org.fourthline.cling.binding.annotations.UpnpStateVariable;
import org.fourthline.cling.binding.annotations.UpnpStateVariables;
import org.fourthline.cling.model.types.UnsignedIntegerFourBytes;
import org.fourthline.cling.model.types.UnsignedIntegerTwoBytes;
import org.fourthline.cling.support.lastchange.LastChange;
import org.fourthline.cling.support.lastchange.LastChangeDelegator;

@UpnpService(
        serviceId = @UpnpServiceId("ShareMediaController"),
        serviceType = @UpnpServiceType(value = "ShareMediaController", version = 1),
        stringConvertibleTypes = LastChange.class
)
@UpnpStateVariables({
        // Declared only as the type of setURI's argument; state reaches subscribers through
        // LastChange instead.
        @UpnpStateVariable(name = "PlayableNo",
                datatype = "ui2",
                sendEvents = false),
})
public class ShareMediaControllerService implements LastChangeDelegator {
    private static final String TAG = ShareMediaControllerService.class.getSimpleName();

    // Cling moderates this variable, so LastChange events go out at most once every 500 ms.
    @UpnpStateVariable(eventMaximumRateMilliseconds = 500)
    protected final LastChange lastChange = new LastChange(new ShareMediaControllerLastChangeParser());

    // Cling's service manager finds this field by reflection and fires the LastChange through it.
    protected final PropertyChangeSupport propertyChangeSupport = new PropertyChangeSupport(this);

    @UpnpAction
    public void setURI(@UpnpInputArgument(name = "PlayableNo") UnsignedIntegerTwoBytes PlayableNo) {
        IPlayback playback = ShareMediaServer.getInstance().getPlayback();
        int playableNo = PlayableNo.getValue().intValue();
        // The playback's own playlist validates the index; if it refuses, nothing changes and no
        // event is sent.
        if (!playback.getPlaylist().setCurrentNo(playableNo)) {
            return;
        }
        // Keeps the server's shared playlist on the same item. For example, PlayableNo 2 moves
        // both lists to index 2 before the URI for item 2 is loaded.
        ShareMediaServer.getInstance().getPlaylist().setCurrentNo(playableNo);
        playback.setURI(playback.getPlaylist().currentPlayable());
        setLastChangeEvent();
    }

    @UpnpAction
    public void play() {
        IPlayback playback = ShareMediaServer.getInstance().getPlayback();
        playback.play();
        setLastChangeEvent();
    }

    @UpnpAction
    public void pause() {
        IPlayback playback = ShareMediaServer.getInstance().getPlayback();
        playback.pause();
        setLastChangeEvent();
    }

    @UpnpAction
    public void stop() {
        IPlayback playback = ShareMediaServer.getInstance().getPlayback();
        playback.stop();
        setLastChangeEvent();
    }

    @UpnpAction
    public void unshare() {
        // Announces index 0 and an empty renderer key without touching the playback;
        // ShareMediaServer.unSharePlayback is what clears the playback locally.
        lastChange.setEventedValue(0,
                new ShareMediaControllerVariable.CurrentPlayableNo(new UnsignedIntegerTwoBytes(0)),
                new ShareMediaControllerVariable.RendererKey("")
        );

        ShareMediaServer.getInstance().fireLastChangeOnControllerService();
    }

    private void setLastChangeEvent() {
        IPlayback playback = ShareMediaServer.getInstance().getPlayback();

        lastChange.setEventedValue(0,
                new ShareMediaControllerVariable.CurrentPlayableNo(new UnsignedIntegerTwoBytes(playback.getPlaylist().getCurrentNo())),
                new ShareMediaControllerVariable.RendererKey(playback.getKey())
        );

        ShareMediaServer.getInstance().fireLastChangeOnControllerService();
    }

    @Override
    public LastChange getLastChange() {
        return lastChange;
    }

    @Override
    public void appendCurrentState(LastChange lastChange, UnsignedIntegerFourBytes instanceId) throws Exception {
        // Unlike the actions, this tolerates a missing playlist or playback, falling back to index
        // 0 and an empty key.
        IPlaylist playlist = ShareMediaServer.getInstance().getPlaylist();
        IPlayback playback = ShareMediaServer.getInstance().getPlayback();

        int currentNo = 0;
        String rendererKey = "";

        if (playlist != null) {
            currentNo = playlist.getCurrentNo();
        }

        if (playback != null) {
            rendererKey = playback.getKey();
        }

        lastChange.setEventedValue(0,
                new ShareMediaControllerVariable.CurrentPlayableNo(new UnsignedIntegerTwoBytes(currentNo)),
                new ShareMediaControllerVariable.RendererKey(rendererKey)
        );
    }

    @Override
    public UnsignedIntegerFourBytes[] getCurrentInstanceIds() {
        return new UnsignedIntegerFourBytes[0];
    }
}
