/*
 * Wraps a Cling UPnP device and classifies it once, at construction: local or remote, and whether
 * its type in the standard UPnP namespace is a media renderer, a media server or the custom shared
 * server type. The flags never change afterwards, and the handler uses them to file the device
 * into its maps. Identity is delegated to the wrapped device: the key is its UDN string, and
 * equals and hashCode compare the wrapped objects, so separately built wrappers for one device
 * match.
 */
package com.renridor.dlnalib;

import org.fourthline.cling.model.meta.Device;
import org.fourthline.cling.model.meta.LocalDevice;
import org.fourthline.cling.model.meta.RemoteDevice;

public class HsDevice {
    private boolean mIsLocal;
    private boolean mIsDmr;
    private boolean mIsDms;
    private boolean mIsSdms;
    private Device<?,?,?> mDevice;
    private LocalDevice mLocalDevice;
    private RemoteDevice mRemoteDevice;

    public HsDevice(Device<?, ?, ?> device) {
        mDevice = device;
        // A device that is neither local nor remote leaves both typed references null and mIsLocal
        // false.
        if (device instanceof LocalDevice) {
            mIsLocal = true;
            mLocalDevice = (LocalDevice) device;
            mRemoteDevice = null;
        } else if (device instanceof RemoteDevice) {
            mIsLocal = false;
            mLocalDevice = null;
            mRemoteDevice = (RemoteDevice) device;
        }

        // "ShareMediaServer" is a custom multi-volume server type
        if (device.getType().getNamespace().equals(DeviceConstant.UPNP_NAMESPACE) && mDevice.getType().getType().equals(DeviceConstant.DMR_TYPE)) {
            mIsDmr = true;
        } else if (mDevice.getType().getNamespace().equals(DeviceConstant.UPNP_NAMESPACE) && mDevice.getType().getType().equals(DeviceConstant.DMS_TYPE)) {
            mIsDms = true;
        } else if (mDevice.getType().getNamespace().equals(DeviceConstant.UPNP_NAMESPACE) && mDevice.getType().getType().equals("ShareMediaServer")) {
            mIsSdms = true;
        }
    }

    public boolean isDmr() {
        return mIsDmr;
    }

    public boolean isDms() {
        return mIsDms;
    }

    public boolean isSdms() {
        return mIsSdms;
    }

    public String getIpAddress() {
        // Only remote devices have a descriptor URL to take a host from; local devices yield null.
        return !mIsLocal ? mRemoteDevice.getIdentity().getDescriptorURL().getHost() : null;
    }

    public String getKey() {
        // This UDN string is the key used by the handler maps and by the broadcast extras.
        return mDevice.getIdentity().getUdn().toString();
    }

    public boolean isLocal() {
        return mIsLocal;
    }

    public Device<?,?,?> getDevice() {
        return mDevice;
    }

    public String getName() {
        return mDevice.getDetails().getFriendlyName();
    }

    @Override
    public boolean equals(Object entity) {
        if (this == entity) {
            return true;
        } else if (entity == null || getClass() != entity.getClass()) {
            return false;
        }

        HsDevice other = (HsDevice)entity;
        return mDevice.equals(other.getDevice());
    }

    @Override
    public int hashCode() {
        return mDevice.hashCode();
    }

    @Override
    public String toString() {
        // Falls back to the display string when the details or the friendly name are null.
        String name = (getDevice().getDetails() != null && getDevice().getDetails().getFriendlyName() != null)
                ? getDevice().getDetails().getFriendlyName()
                : getDevice().getDisplayString();

        // Display a little star while the device is being loaded
        return getDevice().isFullyHydrated() ? name : name + " *";
    }

    interface DeviceConstant {
        static final String UPNP_NAMESPACE = "schemas-upnp-org";
        static final String DMR_TYPE = "MediaRenderer";
        static final String DMS_TYPE = "MediaServer";
    }
}
