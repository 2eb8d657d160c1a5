/*
 * Checks the device list screen and the choice of a renderer. Each test launches from a fresh
 * AppHarness (no server started) and adds devices straight to the harness's UPnP registry, and the
 * screen's list follows. A StandInRenderer built with "XYZ10" as its second argument is left out
 * of the list, while a plain one is shown and vanishes when removed. Tapping a row makes it the
 * app's player and starts ConnectingActivity, which after one second of looper time starts the
 * services screen. A MediaServer device handed to onMediaRendererChosen is refused.
 */
package com.renridor.primareairable.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.renridor.dlnalib.HsDevice;
import com.renridor.primareairable.AppHarness;
import com.renridor.primareairable.PrimareAirApp;
import com.renridor.primareairable.R;
import com.renridor.standin.StandInRenderer;

import org.fourthline.cling.model.meta.DeviceDetails;
import org.fourthline.cling.model.meta.DeviceIdentity;
import org.fourthline.cling.model.meta.LocalDevice;
import org.fourthline.cling.model.meta.LocalService;
import org.fourthline.cling.model.types.UDADeviceType;
import org.fourthline.cling.model.types.UDN;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private AppHarness harness;

    @Before
    public void setUp() {
        // Created anew for each test and stopped in tearDown.
        harness = AppHarness.start();
    }

    @After
    public void tearDown() {
        harness.stop();
    }

    @Test
    public void listsSupportedRenderersUntilTheyLeave() throws Exception {
        MainActivity activity = harness.<MainActivity>launch().get();
        ListView list = activity.findViewById(R.id.list_devices);
        StandInRenderer renderer = new StandInRenderer("Living Room");
        StandInRenderer rejected = new StandInRenderer("Kitchen", "XYZ10");

        harness.registry().addDevice(rejected.getDevice());
        harness.registry().addDevice(renderer.getDevice());
        // Both devices are added, but the wait is for exactly one row, so the "XYZ10" renderer
        // must not be listed.
        AppHarness.waitFor(() -> list.getAdapter().getCount() == 1);
        // Measuring and laying the list out in a 480 by 800 box gives it a size before its row and
        // visibility are checked.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Living Room", ((TextView) row.findViewById(R.id.txt_device_title)).getText().toString());
        assertEquals(View.VISIBLE, list.getVisibility());

        harness.registry().removeDevice(renderer.getDevice());
        AppHarness.waitFor(() -> list.getAdapter().getCount() == 0);
        // After the device leaves, clearing the device handler must leave its renderer collection
        // empty.
        harness.upnp().getDeviceHandler().clear();
        assertTrue(harness.upnp().getDeviceHandler().getDmr().isEmpty());
    }

    @Test
    public void tappingARendererConnectsToItAndOpensTheServices() throws Exception {
        MainActivity activity = harness.<MainActivity>launch().get();
        ListView list = activity.findViewById(R.id.list_devices);
        harness.registry().addDevice(new StandInRenderer("Living Room").getDevice());
        AppHarness.waitFor(() -> list.getAdapter().getCount() == 1);

        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        assertEquals("Living Room", PrimareAirApp.instance.getMyPlayback().getPlayer());
        Intent connecting = AppHarness.startedIntent(activity, ConnectingActivity.class);
        // Masking the flags shows that the connecting screen carries FLAG_ACTIVITY_NO_HISTORY, so
        // it stays off the back stack once left.
        assertEquals(Intent.FLAG_ACTIVITY_NO_HISTORY, connecting.getFlags() & Intent.FLAG_ACTIVITY_NO_HISTORY);

        ConnectingActivity connectingActivity = Robolectric.buildActivity(ConnectingActivity.class, connecting).setup().get();
        assertEquals("Living Room", ((TextView) connectingActivity.findViewById(R.id.txt_connecting_player)).getText().toString());
        // Advances the main looper by one second, enough for the connecting screen's delayed step
        // to start SelectServicesActivity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        AppHarness.startedIntent(connectingActivity, SelectServicesActivity.class);
    }

    @Test
    public void aDeviceThatIsNotARendererGivesNoPlayback() throws Exception {
        // A MediaServer device type with no service is not a renderer, so onMediaRendererChosen
        // returns false and no playback is made.
        LocalDevice server = new LocalDevice(new DeviceIdentity(new UDN(UUID.randomUUID())),
                new UDADeviceType("MediaServer", 1), new DeviceDetails("Server"), (LocalService) null);
        assertFalse(PrimareAirApp.instance.onMediaRendererChosen(harness.upnp().getControlPoint(), new HsDevice(server)));
    }
}
