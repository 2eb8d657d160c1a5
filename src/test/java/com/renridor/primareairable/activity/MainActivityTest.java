package com.renridor.primareairable.activity;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.renridor.primareairable.AppHarness;
import com.renridor.primareairable.R;
import com.renridor.standin.StandInRenderer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private AppHarness harness;

    @Before
    public void setUp() {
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
        AppHarness.waitFor(() -> list.getAdapter().getCount() == 1);
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Living Room", ((TextView) row.findViewById(R.id.txt_device_title)).getText().toString());
        assertEquals(View.VISIBLE, list.getVisibility());

        harness.registry().removeDevice(renderer.getDevice());
        AppHarness.waitFor(() -> list.getAdapter().getCount() == 0);
    }
}
