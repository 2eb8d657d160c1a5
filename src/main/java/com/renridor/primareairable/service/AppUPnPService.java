/*
 * UPnP service that filters device updates by model name. Only devices whose upper-cased model
 * contains one of five supported model codes are passed on; all other updates are logged and
 * dropped. It also replaces the remote device max age with a fixed 0.
 */
package com.renridor.primareairable.service;

import android.util.Log;

import com.renridor.dlnalib.HsDevice;
import com.renridor.dlnalib.HsUpnpService;

import org.fourthline.cling.UpnpServiceConfiguration;
import org.fourthline.cling.android.AndroidUpnpServiceConfiguration;

public class AppUPnPService extends HsUpnpService {
    private static final String TAG = AppUPnPService.class.getSimpleName();

    @Override
    protected UpnpServiceConfiguration createConfiguration() {
        return new AndroidUpnpServiceConfiguration() {
            @Override
            public Integer getRemoteDeviceMaxAgeSeconds() {
                return 0;
            }
        };
    }

    @Override
    protected void broadcastDeviceUpdate(String action, HsDevice device) {
        // Upper-casing makes the check case-insensitive; for example "pre32" becomes "PRE32" and
        // matches.
        String model = device.getDevice().getDetails().getModelDetails().getModelName().toUpperCase();
        Log.d(TAG, "broadcastDeviceUpdate: " + model);

        if (isValidDevice(model)) {
            super.broadcastDeviceUpdate(action, device);
        }
    }

    /**
     * Only supported models are reported to the rest of the app.
     */
    private boolean isValidDevice(String model) {
        // Substring match, so any model name containing a code passes; for example "PRIMARE I32"
        // contains "I32".
        return model.contains("I32") || model.contains("PRE32") || model.contains("MM30")
                || model.contains("PRE60") || model.contains("NP30");
    }
}
