/*
 * Client-side contract of the UPnP service: adding Cling registry listeners, starting device
 * searches, and reaching the tracked devices and the Cling control point.
 */
package com.renridor.dlnalib;

import org.fourthline.cling.controlpoint.ControlPoint;
import org.fourthline.cling.model.message.header.UpnpHeader;
import org.fourthline.cling.registry.RegistryListener;

/**
 * What a bound HsUpnpService offers its clients.
 */
public interface HsUpnpHandler {
    void addRegistryListener(RegistryListener listener);

    void research();

    void search();

    void search(UpnpHeader<?> type);

    HsDeviceHandler getDeviceHandler();

    ControlPoint getControlPoint();
}
