package com.renridor.primareairable;

import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.renridor.primareairable.activity.MainActivity;
import com.renridor.standin.StandInRenderer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start (README): starts the web API stand-in, launches the app under Robolectric from its
 * launcher activity, adds the renderer stand-in to the app's UPnP registry, prints what the first
 * screen lists, and ends.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        AppHarness harness = AppHarness.start();
        harness.startServer();
        MainActivity activity = harness.<MainActivity>launch().get();
        StandInRenderer renderer = new StandInRenderer("Living Room");
        harness.registry().addDevice(renderer.getDevice());

        ListView list = activity.findViewById(R.id.list_devices);
        AppHarness.waitFor(() -> list.getAdapter().getCount() > 0);
        ListAdapter adapter = list.getAdapter();
        System.out.println("== " + activity.getString(R.string.app_name) + " "
                + ((TextView) activity.findViewById(R.id.txt_version)).getText() + ": players found ==");
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            System.out.println("  " + ((TextView) row.findViewById(R.id.txt_device_title)).getText()
                    + "  " + ((TextView) row.findViewById(R.id.txt_device_subtitle)).getText());
        }
        harness.stop();
        renderer.shutdown();
    }
}
