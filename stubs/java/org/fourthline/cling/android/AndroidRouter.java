/*
 * Stand-in for Cling's Android router (org.fourthline.cling.android, not served with jUPnP): a
 * jUPnP router that watches the device's connectivity and switches itself to a new network.
 */
package org.fourthline.cling.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.fourthline.cling.UpnpServiceConfiguration;
import org.fourthline.cling.protocol.ProtocolFactory;
import org.fourthline.cling.transport.RouterException;
import org.fourthline.cling.transport.RouterImpl;

public class AndroidRouter extends RouterImpl {
    private final Context context;
    private final BroadcastReceiver connectivityReceiver;
    private NetworkInfo networkInfo;

    public AndroidRouter(UpnpServiceConfiguration configuration, ProtocolFactory protocolFactory, Context context) {
        super(configuration, protocolFactory);
        this.context = context;
        this.networkInfo = activeNetwork();
        // Connectivity broadcasts arrive on the main thread, after the service has started.
        this.connectivityReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                NetworkInfo newNetwork = activeNetwork();
                int oldType = networkInfo == null ? -1 : networkInfo.getType();
                int newType = newNetwork == null ? -1 : newNetwork.getType();
                if (oldType == newType) {
                    return;
                }
                NetworkInfo oldNetwork = networkInfo;
                networkInfo = newNetwork;
                try {
                    onNetworkTypeChange(oldNetwork, newNetwork);
                } catch (RouterException e) {
                    e.printStackTrace();
                }
            }
        };
        context.registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    private NetworkInfo activeNetwork() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager == null ? null : manager.getActiveNetworkInfo();
    }

    /**
     * Restarts the transports on the new network; without a network they stay off.
     */
    protected void onNetworkTypeChange(NetworkInfo oldNetwork, NetworkInfo newNetwork) throws RouterException {
        // Unlike Cling's own AndroidRouter, which takes a WiFi multicast lock and WiFi lock while
        // the transports run on WiFi, this stub takes no WiFi locks when it disables or re-enables
        // them.
        disable();
        if (newNetwork != null && newNetwork.isConnected()) {
            enable();
        }
    }

    @Override
    public void shutdown() throws RouterException {
        context.unregisterReceiver(connectivityReceiver);
        super.shutdown();
    }
}
