/*
 * Prepares a cling action callback for the service's "SetURI" action, sending the chosen position
 * as its PlayableNo input; success and failure are empty and left to subclasses.
 */
package com.renridor.dlnalib.dsms.service.callback;

import org.fourthline.cling.controlpoint.ActionCallback;
import org.fourthline.cling.model.action.ActionInvocation;
import org.fourthline.cling.model.message.UpnpResponse;
import org.fourthline.cling.model.meta.Service;
import org.fourthline.cling.model.types.UnsignedIntegerTwoBytes;

abstract public class SetURI extends ActionCallback {

    public SetURI(Service service, int no) {
        super(new ActionInvocation(service.getAction("SetURI")));
        // The position is sent as a two-byte unsigned value, so it must lie in 0 to 65535.
        getActionInvocation().setInput("PlayableNo", new UnsignedIntegerTwoBytes(no));
    }

    @Override
    public void success(ActionInvocation invocation) {

    }

    @Override
    public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {

    }

}
