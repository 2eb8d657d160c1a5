/*
 * Runs Cling's Android UPnP service and mirrors its device registry into an HsDeviceHandler,
 * announcing each change to the app by broadcast. onCreate registers HsRegistryListener, which
 * wraps each added or removed local or remote device in an HsDevice, updates the handler and
 * broadcasts the device key. Bound clients get a Binder offering renderer and server searches,
 * searches by any header, and the handler itself. When the router sees the network type change,
 * the service drops remote devices from handler and registry, searches again and broadcasts a
 * network change.
 */
package com.renridor.dlnalib;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.os.IBinder;

import org.fourthline.cling.UpnpServiceConfiguration;
import org.fourthline.cling.android.AndroidRouter;
import org.fourthline.cling.android.AndroidUpnpServiceImpl;
import org.fourthline.cling.model.message.header.UDADeviceTypeHeader;
import org.fourthline.cling.model.message.header.UpnpHeader;
import org.fourthline.cling.model.meta.Device;
import org.fourthline.cling.model.meta.LocalDevice;
import org.fourthline.cling.model.meta.RemoteDevice;
import org.fourthline.cling.model.types.UDADeviceType;
import org.fourthline.cling.protocol.ProtocolFactory;
import org.fourthline.cling.registry.Registry;
import org.fourthline.cling.registry.RegistryListener;
import org.fourthline.cling.transport.RouterException;

public class HsUpnpService extends AndroidUpnpServiceImpl {
    /**
     * Add and remove broadcasts carry the device key extra; the network change broadcast carries
     * no extras.
     */
    public static final String ACTION_NETWORK_CHANGE = "com.renridor.dlnalib.HsUpnpService.ACTION_NETWORK_CHANGE";
    public static final String ACTION_UPNP_DEVICE_ADD = "com.renridor.dlnalib.HsUpnpService.ACTION_UPNP_DEVICE_ADD";
    public static final String ACTION_UPNP_DEVICE_REMOVE = "com.renridor.dlnalib.HsUpnpService.ACTION_UPNP_DEVICE_REMOVE";

    /**
     * The extra holds the UDN string from HsDevice.getKey(), which the handler's get(String)
     * resolves while the device is still stored.
     */
    public static final String BUNDLE_UPNP_DEVICE_KEY = "com.renridor.dlnalib.HsUpnpService.BUNDLE_UPNP_DEVICE_KEY";

    /**
     * The type names feed the search targets built in the Binder.
     */
    public static final String DMR_TYPE = "MediaRenderer";
    public static final String DMS_TYPE = "MediaServer";
    public static final String DMR_NAMESPACE = "schemas-upnp-org";
    public static final String DMS_NAMESPACE = "schemas-upnp-org";

    private static final String TAG = "HsUpnpService";
    /**
     * Created with the service instance, so it exists before the router subclass from createRouter
     * calls research() on it.
     */
    protected HsUpnpService.Binder mBinder = new HsUpnpService.Binder();
    protected HsRegistryListener mRegistryListener = new HsRegistryListener();

    /**
     * One handler shared by the registry listener, which writes to it, and the Binder, which hands
     * it to clients.
     */
    protected HsDeviceHandler mDeviceHandler;

    public static IntentFilter getDeviceUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_NETWORK_CHANGE);
        intentFilter.addAction(ACTION_UPNP_DEVICE_ADD);
        intentFilter.addAction(ACTION_UPNP_DEVICE_REMOVE);
        return intentFilter;
    }

    public HsUpnpService() {
        super();
        mDeviceHandler = new HsDeviceHandlerImpl();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must follow super.onCreate(), which sets up upnpService.
        upnpService.getRegistry().addListener(mRegistryListener);
    }

    @Override
    @SuppressWarnings("rawtypes")
    protected AndroidRouter createRouter(UpnpServiceConfiguration configuration, ProtocolFactory protocolFactory, final Context context) {
        return new AndroidRouter(configuration, protocolFactory, context){
            @Override
            protected void onNetworkTypeChange(NetworkInfo oldNetwork, NetworkInfo newNetwork) throws RouterException {
                // Clients get the broadcast only after the handler was cleared of remote devices
                // and the new searches were sent.
                super.onNetworkTypeChange(oldNetwork, newNetwork);

                mBinder.research();
                broadcastEvents(ACTION_NETWORK_CHANGE);
            }
        };
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onDestroy() {
        if (upnpService != null) {
            // The listener is removed before the superclass shuts the service down; with no UPnP
            // service there is nothing to remove.
            upnpService.getRegistry().removeListener(mRegistryListener);
        }
        super.onDestroy();
    }

    protected void broadcastDeviceUpdate(final String action, final HsDevice entity) {
        final Intent intent = new Intent(action);
        intent.putExtra(BUNDLE_UPNP_DEVICE_KEY, entity.getKey());
        // Limits delivery to receivers in this app's package.
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    protected void broadcastEvents(final String action) {
        final Intent intent = new Intent(action);
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    /**
     * Keeps the device handler in sync with registry additions and removals and broadcasts the changes.
     */
    protected class HsRegistryListener implements RegistryListener {

        /**
         * Discovery start and failure, updates and shutdown are ignored; only add and remove
         * events touch the handler.
         */
        @Override
        public void remoteDeviceDiscoveryStarted(Registry registry, RemoteDevice device) {
        }

        @Override
        public void remoteDeviceDiscoveryFailed(Registry registry, RemoteDevice device, Exception ex) {
        }

        @Override
        public void remoteDeviceAdded(Registry registry, RemoteDevice device) {
            deviceAdded(device);
        }

        @Override
        public void remoteDeviceUpdated(Registry registry, RemoteDevice device) {
        }

        @Override
        public void remoteDeviceRemoved(Registry registry, RemoteDevice device) {
            deviceRemoved(device);
        }

        @Override
        public void localDeviceAdded(Registry registry, LocalDevice device) {
            deviceAdded(device);
        }

        @Override
        public void localDeviceRemoved(Registry registry, LocalDevice device) {
            deviceRemoved(device);
        }

        @Override
        public void beforeShutdown(Registry registry) {
        }

        @Override
        public void afterShutdown() {
        }

        /**
         * A fresh wrapper is built each time, but contains looks up by UDN key, so a device
         * already stored is neither replaced nor broadcast again.
         */
        public void deviceAdded(Device<?,?,?> device) {
            HsDevice entity = new HsDevice(device);
            if (!mDeviceHandler.contains(entity)) {
                mDeviceHandler.add(entity);
                broadcastDeviceUpdate(ACTION_UPNP_DEVICE_ADD, entity);
            }
        }

        /**
         * The remove broadcast is sent whether or not the handler held the device.
         */
        public void deviceRemoved(Device<?,?,?> device) {
            HsDevice entity = new HsDevice(device);
            mDeviceHandler.remove(entity);
            broadcastDeviceUpdate(ACTION_UPNP_DEVICE_REMOVE, entity);
        }
    }

    protected class Binder extends AndroidUpnpServiceImpl.Binder implements HsUpnpHandler {
        protected Binder() {
            super();
        }

        @Override
        public void addRegistryListener(RegistryListener listener) {
            // Listeners added here get the same registry events as HsRegistryListener.
            getRegistry().addListener(listener);
        }

        @Override
        public void research()  {
            // Clearing the handler and the registry first means devices that answer the new
            // searches arrive as fresh additions and are broadcast again.
            mDeviceHandler.removeAllRemote();
            getRegistry().removeAllRemoteDevices();

            // One search per type; answers arrive asynchronously through remoteDeviceAdded.
            getControlPoint().search(new UDADeviceTypeHeader(new UDADeviceType(DMR_TYPE)));
            getControlPoint().search(new UDADeviceTypeHeader(new UDADeviceType(DMS_TYPE)));
        }

        @Override
        public void search()  {
            // Searches without clearing, so known devices stay and only new ones are added and
            // broadcast.
            getControlPoint().search(new UDADeviceTypeHeader(new UDADeviceType(DMR_TYPE)));
            getControlPoint().search(new UDADeviceTypeHeader(new UDADeviceType(DMS_TYPE)));
        }

        @Override
        public void search(UpnpHeader<?> type) {
            getControlPoint().search(type);
        }

        @Override
        public HsDeviceHandler getDeviceHandler() {
            // Clients get the live handler, not a copy, so it changes as devices come and go.
            return mDeviceHandler;
        }
    }
}
