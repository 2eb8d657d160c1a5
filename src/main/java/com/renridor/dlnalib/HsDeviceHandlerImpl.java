/*
 * Indexes HsDevice wrappers by their UDN key in five hash maps: two by location (local, remote)
 * and three by kind (renderer, server, shared server). add puts each device into one location map,
 * chosen by isLocal, and into at most one kind map, replacing any entry with the same key. Key
 * lookup tries the remote map before the local one. The per-category getters hand out live views
 * of the map values, while get() copies into a new list.
 */
package com.renridor.dlnalib;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class HsDeviceHandlerImpl implements HsDeviceHandler {
    private Map<String, HsDevice> mLocalDevices;           // Devices that are in LOCAL
    private Map<String, HsDevice> mRemoteDevices;          // Devices that are in REMOTE
    private Map<String, HsDevice> mDmrDevices;             // Devices that are DMR
    private Map<String, HsDevice> mDmsDevices;             // Devices that are DMS
    private Map<String, HsDevice> mSdmsDevices;             // Devices that are SDMS

    public HsDeviceHandlerImpl() {
        mLocalDevices = new HashMap<String, HsDevice>();
        mRemoteDevices = new HashMap<String, HsDevice>();
        mDmrDevices = new HashMap<String, HsDevice>();
        mDmsDevices = new HashMap<String, HsDevice>();
        mSdmsDevices = new HashMap<String, HsDevice>();
    }

    public Collection<HsDevice> get() {
        // both local/remote devices included
        Collection<HsDevice> list = new ArrayList<HsDevice>();
        for (HsDevice device : mLocalDevices.values()) {
		    list.add(device);
        }
        for (HsDevice device : mRemoteDevices.values()) {
		    list.add(device);
        }
        return list;
    }

    /**
     * Because put replaces by key, adding a second wrapper for the same UDN keeps one entry, the
     * latest wrapper.
     */
    public void add(HsDevice device) {
        if (device.isLocal()) {
            mLocalDevices.put(device.getKey(), device);
        } else {
            mRemoteDevices.put(device.getKey(), device);
        }

        if (device.isDmr()) {
            mDmrDevices.put(device.getKey(), device);
        } else if (device.isDms()) {
            mDmsDevices.put(device.getKey(), device);
        } else if (device.isSdms()) {
            mSdmsDevices.put(device.getKey(), device);
        }
    }

    /**
     * Local devices leave only the local map; remote ones also leave the DMR, DMS and SDMS maps.
     */
    public void remove(HsDevice device) {
        if (device.isLocal()) {
            mLocalDevices.remove(device.getKey());
        } else {
            mRemoteDevices.remove(device.getKey());
            mDmrDevices.remove(device.getKey());
            mDmsDevices.remove(device.getKey());
            mSdmsDevices.remove(device.getKey());
        }
    }

    /**
     * Only the location map matching the device's own flag is checked, so the kind maps play no
     * part here.
     */
    public boolean contains(HsDevice device) {
        if (device.isLocal()) {
            return mLocalDevices.containsKey(device.getKey());
        } else {
            return mRemoteDevices.containsKey(device.getKey());
        }
    }

    /**
     * If a key is in both maps the remote entry wins; a key in neither yields null.
     */
    public HsDevice get(String key) {
        if (mRemoteDevices.containsKey(key)) {
            return mRemoteDevices.get(key);
        } else {
            return mLocalDevices.get(key);
        }
    }

    /**
     * Unlike remove(HsDevice), this clears the key from every map whatever the device's location;
     * an unknown key changes nothing.
     */
    public void remove(String key) {
        mRemoteDevices.remove(key);
        mLocalDevices.remove(key);
        mDmrDevices.remove(key);
        mDmsDevices.remove(key);
        mSdmsDevices.remove(key);
    }

    /**
     * The view is backed by the map: later adds and removes show through it, and removing from the
     * view removes from the map.
     */
    public Collection<HsDevice> getLocal() {
        return mLocalDevices.values();
    }

    public Collection<HsDevice> getRemote() {
        return mRemoteDevices.values();
    }

    public Collection<HsDevice> getDmr() {
        return mDmrDevices.values();
    }

    public Collection<HsDevice> getDms() {
        return mDmsDevices.values();
    }

    public Collection<HsDevice> getSdms() {
        return mSdmsDevices.values();
    }

    /**
     * Only the remote location map is cleared; the kind maps keep their entries.
     */
    public void removeAllRemote() {
        mRemoteDevices.clear();
    }

    public void clear() {
        mLocalDevices.clear();
        mRemoteDevices.clear();
        mDmrDevices.clear();
        mDmsDevices.clear();
        mSdmsDevices.clear();
    }
}
