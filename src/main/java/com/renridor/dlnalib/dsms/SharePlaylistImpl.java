/*
 * Mirrors a playlist hosted by a remote share server, so local code can use it as an IPlaylist.
 * The constructor accepts only devices whose isSdms is true, finds their SharePlaylist service and
 * subscribes to it. Each LastChange event then replaces the local list and current index through
 * the IPlaylistListener methods. Edits travel as UPnP actions: move and remove change the local
 * list at once and then call the server. append sends only the action and waits for the event to
 * bring the items back.
 */
package com.renridor.dlnalib.dsms;

import com.renridor.dlnalib.HsDevice;
import com.renridor.dlnalib.HsUpnpException;
import com.renridor.dlnalib.dsms.model.MetadataJsonHelper;
import com.renridor.dlnalib.dsms.service.callback.Append;
import com.renridor.dlnalib.dsms.service.callback.Move;
import com.renridor.dlnalib.dsms.service.callback.Remove;
import com.renridor.dlnalib.dsms.service.lastchange.SharePlaylistLastChangeParser;
import com.renridor.dlnalib.dsms.service.lastchange.SharePlaylistVariable;
import com.renridor.playbacklib.IPlayable;
import com.renridor.playbacklib.IPlaylist;
import com.renridor.playbacklib.IPlaylistListener;
import com.renridor.playbacklib.PlaylistImpl;

import java.util.ArrayList;
import java.util.List;

import org.fourthline.cling.controlpoint.ControlPoint;
import org.fourthline.cling.controlpoint.SubscriptionCallback;
import org.fourthline.cling.model.action.ActionInvocation;
import org.fourthline.cling.model.gena.CancelReason;
import org.fourthline.cling.model.gena.GENASubscription;
import org.fourthline.cling.model.message.UpnpResponse;
import org.fourthline.cling.model.meta.Service;
import org.fourthline.cling.model.types.ServiceType;
import org.fourthline.cling.support.lastchange.LastChange;
import org.json.JSONException;

public class SharePlaylistImpl extends PlaylistImpl implements IPlaylistListener {

    private final HsDevice device;
    private final Service sharePlaylist;
    private final ControlPoint controlPoint;

    public SharePlaylistImpl(ControlPoint controlPoint, HsDevice device) throws HsUpnpException {
        if (!device.isSdms()) {
            throw new HsUpnpException(HsUpnpException.ErrorCode.ILLEGAL_DEVICE_TYPE);
        }
        this.controlPoint = controlPoint;
        this.device = device;
        this.sharePlaylist = device.getDevice().findService(new ServiceType("schemas-upnp-org", "SharePlaylist"));
        // Subscribing last ensures the fields the event callback reads are already assigned.
        subscribe();
    }

    /**
     * The shared playlist comes back in the service's LastChange events, which keep this copy and
     * its current item up to date.
     */
    private void subscribe() {
        controlPoint.execute(new SubscriptionCallback(sharePlaylist) {
            @Override
            protected void established(GENASubscription subscription) {
            }

            @Override
            protected void failed(GENASubscription subscription, UpnpResponse response, Exception exception, String defaultMsg) {
                OnFailure(defaultMsg);
            }

            @Override
            protected void ended(GENASubscription subscription, CancelReason reason, UpnpResponse response) {
            }

            @Override
            protected void eventsMissed(GENASubscription subscription, int numberOfMissedEvents) {
            }

            @Override
            protected void eventReceived(GENASubscription subscription) {
                // LastChange is absent from the current values until the server has evented one,
                // so such events are ignored.
                Object value = subscription.getCurrentValues().get("LastChange");
                if (value == null) {
                    return;
                }
                try {
                    LastChange lastChange = new LastChange(new SharePlaylistLastChangeParser(), value.toString());
                    // Instance 0 is the only instance on which the share services set values.
                    SharePlaylistVariable.PlaylistJson json = lastChange.getEventedValue(0, SharePlaylistVariable.PlaylistJson.class);
                    if (json != null) {
                        // An event may carry only the index, so the list is touched only when
                        // PlaylistJson is present. An empty JSON string makes toPlaylist return
                        // null, which becomes an empty list and so clears the local copy.
                        List<IPlayable> shared = MetadataJsonHelper.toPlaylist(json.getValue());
                        OnPlaylistUpdated(shared == null ? new ArrayList<IPlayable>() : shared);
                    }
                    SharePlaylistVariable.CurrentPlayableNo currentNo = lastChange.getEventedValue(0, SharePlaylistVariable.CurrentPlayableNo.class);
                    if (currentNo != null) {
                        // The evented value is an UnsignedIntegerTwoBytes, whose Long is narrowed
                        // to an index in 0..65535.
                        OnCurrentPlayableChanged(currentNo.getValue().getValue().intValue());
                    }
                } catch (Exception e) {
                    OnFailure(e.getMessage());
                }
            }
        });
    }

    @Override
    public IPlaylist clone() {
        return null;
    }


    @Override
    public void append(final IPlayable appendPlayable) {
        // Wraps the single item in a one-element list, so both overloads share one path.
        append(new ArrayList<IPlayable>() {{ add(appendPlayable); }});
    }

    @Override
    public void append(List<IPlayable> appendList) {
        try {
            String playlistJson = MetadataJsonHelper.toJsonString(appendList);
            // toJsonString returns null for a null or empty list, so an empty append sends
            // nothing.
            if (playlistJson == null) {
                return;
            }
            // The local list is not changed here; the items appear once the server's LastChange
            // event comes back through eventReceived.
            controlPoint.execute(new Append(sharePlaylist, playlistJson) {
                @Override
                public void success(ActionInvocation invocation) {
                    super.success(invocation);
                }

                @Override
                public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
                    super.failure(invocation, operation, defaultMsg);
                }
            });
        } catch (JSONException e) {
            // A serialisation error is only printed, and no action is sent.
            e.printStackTrace();
        }
    }

    @Override
    public void replace(IPlayable replacePlayable) {
    }

    @Override
    public void replace(List<IPlayable> replaceList) {
    }

    @Override
    public void move(int from, int to) {
        // The local move happens first so the list reflects it at once; the server's later event
        // then replaces the list with its own version.
        super.move(from, to);
        // Moving an item onto itself changes nothing, so no action is sent.
        if (from == to) {
            return;
        }
        controlPoint.execute(new Move(sharePlaylist, from, to) {
            @Override
            public void success(ActionInvocation invocation) {
                super.success(invocation);
            }

            @Override
            public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
                super.failure(invocation, operation, defaultMsg);
            }
        });
    }

    @Override
    public void remove(int which) {
        // Validate against the size before the local removal shrinks the list
        boolean validIndex = which >= 0 && which < playlist.size();
        super.remove(which);
        // Out-of-range indexes are never sent to the server; with three items, for example,
        // remove(3) sends nothing.
        if (!validIndex) {
            return;
        }
        controlPoint.execute(new Remove(sharePlaylist, which) {
            @Override
            public void success(ActionInvocation invocation) {
                super.success(invocation);
            }

            @Override
            public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
                super.failure(invocation, operation, defaultMsg);
            }
        });
    }

    @Override
    public List<IPlayable> getPlaylist() {
        // Returns the inherited list itself, so callers see later updates made by events.
        return playlist;
    }


    @Override
    public void OnPlaylistUpdated(List<IPlayable> newPlaylist) {
        // Under editLock, the plain list and its shuffle copy are refilled together, and shuffle
        // then rebuilds the shuffle order from the new items.
        synchronized (editLock) {
            playlist.clear();
            playlist.addAll(newPlaylist);
            shufflePlaylist.clear();
            shufflePlaylist.addAll(newPlaylist);
            shuffle();
        }
    }

    @Override
    public void OnCurrentPlayableChanged(int currentNo) {
        // Applies the server's index through the inherited setter.
        setCurrentNo(currentNo);
    }

    @Override
    public void OnFailure(String msg) {

    }
}
