/*
 * Prepares a cling action callback for the service's "Move" action, sending the two positions as
 * its From and To inputs; success and failure do nothing unless a subclass overrides them.
 */
package com.renridor.dlnalib.dsms.service.callback;

import org.fourthline.cling.controlpoint.ActionCallback;
import org.fourthline.cling.model.action.ActionInvocation;
import org.fourthline.cling.model.message.UpnpResponse;
import org.fourthline.cling.model.meta.Service;
import org.fourthline.cling.model.types.UnsignedIntegerTwoBytes;

abstract public class Move extends ActionCallback {

    public Move(Service service, int fromNo, int toNo) {
        super(new ActionInvocation(service.getAction("Move")));
        // Both positions are sent as two-byte unsigned values, so only 0 to 65535 fit.
        getActionInvocation().setInput("From", new UnsignedIntegerTwoBytes(fromNo));
        getActionInvocation().setInput("To", new UnsignedIntegerTwoBytes(toNo));
    }

    @Override
    public void success(ActionInvocation invocation) {

    }

    @Override
    public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {

    }

}
