/*
 * Serves the SharePlaylist UPnP actions that remote clients use to edit the share server's
 * playlist held by the ShareMediaServer instance. After every edit, the whole list encoded by
 * MetadataJsonHelper and the current index are set on instance 0 of LastChange and fired.
 * Subscribers such as SharePlaylistImpl therefore rebuild their copy from the full list rather
 * than applying deltas. appendCurrentState builds the same pair from the current state on demand.
 */
package com.renridor.dlnalib.dsms.service;

import com.renridor.dlnalib.LogUtil;
import com.renridor.dlnalib.dsms.ShareMediaServer;
import com.renridor.dlnalib.dsms.model.MetadataJsonHelper;
import com.renridor.dlnalib.dsms.service.lastchange.SharePlaylistLastChangeParser;
import com.renridor.dlnalib.dsms.service.lastchange.SharePlaylistVariable;
import com.renridor.playbacklib.IPlayable;
import com.renridor.playbacklib.IPlaylist;

import java.beans.PropertyChangeSupport;
import java.util.List;

import org.fourthline.cling.binding.annotations.UpnpAction;
import org.fourthline.cling.binding.annotations.UpnpInputArgument;
import org.fourthline.cling.binding.annotations.UpnpService;
import org.fourthline.cling.binding.annotations.UpnpServiceId;
import org.fourthline.cling.binding.annotations.UpnpServiceType;
import org.fourthline.cling.binding.annotations.UpnpStateVariable;
import org.fourthline.cling.binding.annotations.UpnpStateVariables;
import org.fourthline.cling.model.action.ActionException;
import org.fourthline.cling.model.types.ErrorCode;
import org.fourthline.cling.model.types.UnsignedIntegerFourBytes;
import org.fourthline.cling.model.types.UnsignedIntegerTwoBytes;
import org.fourthline.cling.support.lastchange.LastChange;
import org.fourthline.cling.support.lastchange.LastChangeDelegator;
import org.json.JSONException;

@UpnpService(
        serviceId = @UpnpServiceId("SharePlaylist"),
        serviceType = @UpnpServiceType(value = "SharePlaylist", version = 1),
        stringConvertibleTypes = LastChange.class
)
@UpnpStateVariables({
        // These variables only type the action arguments and are not evented; From, To and Which
        // are unsigned 16-bit, so indexes run 0..65535.
        @UpnpStateVariable(name = "PlaylistJson",
                datatype = "string",
                sendEvents = false),
        @UpnpStateVariable(name = "From",
                datatype = "ui2",
                sendEvents = false),
        @UpnpStateVariable(name = "To",
                datatype = "ui2",
                sendEvents = false),
        @UpnpStateVariable(name = "Which",
                datatype = "ui2",
                sendEvents = false),
})
public class SharePlaylistService implements LastChangeDelegator {
    private static final String TAG = SharePlaylistService.class.getSimpleName();

    // Cling moderates this variable, so playlist events go out at most once every 500 ms.
    @UpnpStateVariable(eventMaximumRateMilliseconds = 500)
    protected final LastChange lastChange = new LastChange(new SharePlaylistLastChangeParser());

    // Found by Cling's service manager through reflection; fireLastChange sends the event through
    // it.
    protected final PropertyChangeSupport propertyChangeSupport = new PropertyChangeSupport(this);

    @UpnpAction
    public void append(@UpnpInputArgument(name = "PlaylistJson") String PlaylistJson) throws ActionException {
        LogUtil.d(TAG, "append: " + PlaylistJson);
        try {
            List<IPlayable> playlist = MetadataJsonHelper.toPlaylist(PlaylistJson);
            // An empty PlaylistJson string makes toPlaylist return null, and that null is passed
            // on to append as it is.
            ShareMediaServer.getInstance().getPlaylist().append(playlist);
            setLastChangeEvent();
        } catch (JSONException e) {
            e.printStackTrace();
            // Malformed JSON is reported to the calling client as an invalid-argument error, and
            // no event is fired.
            throw new ActionException(ErrorCode.ARGUMENT_VALUE_INVALID, e.getMessage());
        }
    }

    @UpnpAction
    public void move(@UpnpInputArgument(name = "From") UnsignedIntegerTwoBytes From,
                     @UpnpInputArgument(name = "To") UnsignedIntegerTwoBytes To) {
        LogUtil.d(TAG, "move: " + From.toString() + ", " + To.toString());
        // Range checks are left to the playlist's move; the event is fired whatever move did.
        ShareMediaServer.getInstance().getPlaylist().move(From.getValue().intValue(), To.getValue().intValue());
        setLastChangeEvent();
    }

    @UpnpAction
    public void remove(@UpnpInputArgument(name = "Which") UnsignedIntegerTwoBytes Which) {
        LogUtil.d(TAG, "remove: " + Which.toString());
        // As with move, the event is fired whatever remove did with the index.
        ShareMediaServer.getInstance().getPlaylist().remove(Which.getValue().intValue());
        setLastChangeEvent();
    }


    private void setLastChangeEvent() {
        IPlaylist playlist = ShareMediaServer.getInstance().getPlaylist();

        try {
            lastChange.setEventedValue(0,
                    new SharePlaylistVariable.CurrentPlayableNo(new UnsignedIntegerTwoBytes(playlist.getCurrentNo())),
                    new SharePlaylistVariable.PlaylistJson(MetadataJsonHelper.toJsonString(playlist.getPlaylist()))
            );

            ShareMediaServer.getInstance().fireLastChangeOnPlaylistService();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public LastChange getLastChange() {
        return lastChange;
    }

    @Override
    public void appendCurrentState(LastChange lastChange, UnsignedIntegerFourBytes instanceId) throws Exception {
        IPlaylist playlist = ShareMediaServer.getInstance().getPlaylist();
        // Builds the same pair as setLastChangeEvent from what the server holds now; a
        // JSONException here propagates to the caller.
        String Json = MetadataJsonHelper.toJsonString(playlist.getPlaylist());
        lastChange.setEventedValue(0, new SharePlaylistVariable.CurrentPlayableNo(new UnsignedIntegerTwoBytes(playlist.getCurrentNo())),
                new SharePlaylistVariable.PlaylistJson(Json));
    }

    @Override
    public UnsignedIntegerFourBytes[] getCurrentInstanceIds() {
        return new UnsignedIntegerFourBytes[0];
    }
}
