/*
 * Prepares a cling action callback for the service's "Append" action, passing the playlist string
 * as its PlaylistJson input; success and failure are empty, so any reaction to the result comes
 * from a subclass that overrides them.
 */
package com.renridor.dlnalib.dsms.service.callback;

import org.fourthline.cling.controlpoint.ActionCallback;
import org.fourthline.cling.model.action.ActionInvocation;
import org.fourthline.cling.model.message.UpnpResponse;
import org.fourthline.cling.model.meta.Service;

abstract public class Append extends ActionCallback {

    public Append(Service service, String playlist) {
        super(new ActionInvocation(service.getAction("Append")));
        getActionInvocation().setInput("PlaylistJson", playlist);
    }

    @Override
    public void success(ActionInvocation invocation) {

    }

    @Override
    public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {

    }

}
