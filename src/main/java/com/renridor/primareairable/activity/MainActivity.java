/*
 * Lists the UPnP media renderers found on the network and lets the user pick one to play to.
 * onCreate binds to AppUPnPService and registers upnpUpdateReceiver. When the binding arrives, a
 * search for renderer devices is started. Add and remove broadcasts carry a device key, which is
 * resolved through the service's device handler and mirrored into both deviceCache and the
 * adapter's list, so the two must change together. Tapping a row hands the control point and the
 * chosen device to the application object, and on success opens ConnectingActivity.
 */
package com.renridor.primareairable.activity;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.renridor.dlnalib.HsDevice;
import com.renridor.dlnalib.HsDeviceHandler;
import com.renridor.dlnalib.HsUpnpHandler;
import com.renridor.dlnalib.HsUpnpService;
import com.renridor.dlnalib.LogUtil;
import com.renridor.dlnalib.ToastUtil;
import com.renridor.primareairable.R;
import com.renridor.primareairable.base.BaseActivity;
import com.renridor.primareairable.service.AppUPnPService;
import com.renridor.primareairable.util.ActivityUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.fourthline.cling.model.message.header.UDADeviceTypeHeader;
import org.fourthline.cling.model.types.UDADeviceType;

public class MainActivity extends BaseActivity{
    private static final String TAG = "MainActivity";

    private TextView txtVersion;
    private ListView listDevices;

    /**
     * Null until onServiceConnected runs; the row click handler reads the control point from it.
     */
    private HsUpnpHandler upnpHandler;
    private HsDeviceHandler upnpDeviceHandler;
    /**
     * Holds only the devices that passed the renderer check in onUpnpDeviceAdded, keyed by the
     * broadcast device key; removals look devices up here rather than in the service.
     */
    private Map<String, HsDevice> deviceCache;
    private DevicesAdapter adapter;

    private ServiceConnection upnpServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder returned by AppUPnPService is used directly as the handler, so the
            // service must return an HsUpnpHandler from onBind.
            upnpHandler = (HsUpnpHandler) service;
            upnpDeviceHandler = upnpHandler.getDeviceHandler();
            // search for MediaRenderer to obtain list of speaker devices when launched
            upnpHandler.search(new UDADeviceTypeHeader(new UDADeviceType(HsUpnpService.DMR_TYPE)));
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }
    };

    /**
     * Removal uses the cached object, not the service's handler, because the service may already
     * have dropped the device; keys never cached (unknown or non-renderer) return early.
     */
    private void onUpnpDeviceRemoved(String key) {
        HsDevice device = deviceCache.get(key);
        if (device == null)
            return;

        LogUtil.d(TAG, "device removed: " + device.toString());
        myApp.onUpnpDeviceRemoved(key);
        deviceCache.remove(key);
        // The adapter removes by object equality, so it must be the same instance that was added
        // from the cache.
        adapter.remove(device);
    }

    private void onUpnpDeviceAdded(String key) {
        // Skipping known keys keeps a repeated add broadcast from adding a second row for the same
        // device.
        if (deviceCache.containsKey(key))
            return;

        HsDevice device = upnpDeviceHandler.get(key);
        if (device == null)
            return;

        LogUtil.d(TAG, "device added: " + device.toString());
        // Non-renderer devices are not cached, so a later add for the same key is looked up and
        // rejected again.
        if (!device.isDmr())
            return;

        myApp.onUpnpDeviceAdded(key);

        deviceCache.put(key, device);
        adapter.add(device);
        // The list starts invisible in onCreate and becomes visible with the first accepted
        // renderer; removals never hide it again.
        listDevices.setVisibility(View.VISIBLE);
    }

    private final BroadcastReceiver upnpUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (HsUpnpService.ACTION_UPNP_DEVICE_ADD.equals(action)) {
                // Both device actions carry the key under the same extra name, which is what ties
                // the receiver to deviceCache.
                String deviceKey = intent.getStringExtra(HsUpnpService.BUNDLE_UPNP_DEVICE_KEY);
                onUpnpDeviceAdded(deviceKey);
            } else if (HsUpnpService.ACTION_UPNP_DEVICE_REMOVE.equals(action)) {
                String deviceKey = intent.getStringExtra(HsUpnpService.BUNDLE_UPNP_DEVICE_KEY);
                onUpnpDeviceRemoved(deviceKey);
            } else if (HsUpnpService.ACTION_NETWORK_CHANGE.equals(action)) {
                // network changes need no handling here
            }
        }
    };


    /**
     * The function to be executed when back button is pressed
     * exits the process shortly afterwards
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();

        // The process is ended 700 ms after the default back handling, giving the finish
        // transition time to run before System.exit(0).
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                System.exit(0);
            }
        }, 700);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        deviceCache = new HashMap<>();

        Intent upnpServiceIntent = new Intent(this, AppUPnPService.class);
        // BIND_AUTO_CREATE starts the service if it is not running; the search begins only once
        // onServiceConnected is called, not here.
        bindService(upnpServiceIntent, upnpServiceConnection, BIND_AUTO_CREATE);

        // register broadcast receiver for upnp device updates
        ActivityUtil.registerReceiverCompat(this, upnpUpdateReceiver, HsUpnpService.getDeviceUpdateIntentFilter());

        setContentView(R.layout.activity_main);


        txtVersion = findViewById(R.id.txt_version);
        txtVersion.setText("v1.3.3");
        listDevices = findViewById(R.id.list_devices);
        listDevices.setVisibility(View.INVISIBLE);

        adapter = new DevicesAdapter(this);
        listDevices.setAdapter(adapter);

        listDevices.setOnItemClickListener((parent, view, position, id) -> {
            // adapter.get(position) relies on the adapter list and the displayed rows matching; a
            // false return means no playback session was set up, and the user stays on this screen
            // with a toast.
            boolean chosen = myApp.onMediaRendererChosen(upnpHandler.getControlPoint(), adapter.get(position));
            if (!chosen) {
                ToastUtil.toast(MainActivity.this, R.string.toast_playback_create_failed);
                return;
            }
            // go to next activity to play music
            Intent selectServiceIntent = new Intent(MainActivity.this, ConnectingActivity.class);
            // FLAG_ACTIVITY_NO_HISTORY keeps ConnectingActivity off the back stack once the user
            // leaves it.
            selectServiceIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            startActivity(selectServiceIntent);

            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        });
    }

    @Override
    protected void onDestroy() {
        // unregister activity updates
        unregisterReceiver(upnpUpdateReceiver);
        unbindService(upnpServiceConnection);

        super.onDestroy();
    }

    class DevicesAdapter extends BaseAdapter {
        /**
         * Display order is the order of accepted add broadcasts; removal shifts later rows up.
         */
        private List<HsDevice> data = new ArrayList<>();
        private LayoutInflater inflater;

        DevicesAdapter(Context context) {
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public void add(HsDevice device) {
            data.add(device);
            notifyDataSetChanged();
        }

        public void remove(HsDevice device) {
            data.remove(device);
            notifyDataSetChanged();
        }

        public HsDevice get(int position) {
            return data.get(position);
        }

        @Override
        public int getCount() {
            return data.size();
        }

        @Override
        public Object getItem(int position) {
            return data.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are positions, so they change when an earlier device is removed and do not
            // identify a device.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;

            // Recycles row views: a new row is inflated only when the list has none to reuse, and
            // its ViewHolder is stored in the tag so later binds skip findViewById.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.list_item_device, parent, false);
                viewHolder = new ViewHolder(convertView);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            HsDevice device = data.get(position);
            if (device != null) {
                viewHolder.title.setText(device.getName());
                viewHolder.subtitle.setText(device.getIpAddress());
            }
            return convertView;
        }

        class ViewHolder {
            TextView title;
            TextView subtitle;

            ViewHolder(View rootView) {
                title = rootView.findViewById(R.id.txt_device_title);
                subtitle = rootView.findViewById(R.id.txt_device_subtitle);
            }
        }
    }
}
