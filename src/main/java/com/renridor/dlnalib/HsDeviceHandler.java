package com.renridor.dlnalib;

import java.util.Collection;

/**
 * The devices the UPnP service has seen, keyed by UDN and sorted by location and role.
 */
public interface HsDeviceHandler {
    Collection<HsDevice> get();

    HsDevice get(String key);

    void add(HsDevice device);

    void remove(HsDevice device);

    void remove(String key);

    boolean contains(HsDevice device);

    Collection<HsDevice> getLocal();

    Collection<HsDevice> getRemote();

    Collection<HsDevice> getDmr();

    Collection<HsDevice> getDms();

    Collection<HsDevice> getSdms();

    void removeAllRemote();

    void clear();
}
