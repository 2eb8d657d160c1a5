/*
 * Checks the service screen against the local server that the harness starts. In the first test,
 * once the service_tunein button turns visible, the service_deezer and service_tidal buttons are
 * visible too, while service_qobuz is GONE. In the second test, a server started on the secret
 * "another secret" leads to an "Authentication Error" toast, and the buttons stay INVISIBLE.
 */
package com.renridor.primareairable.activity;

import static org.junit.Assert.assertEquals;

import android.view.View;

import com.renridor.primareairable.AppHarness;
import com.renridor.primareairable.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SelectServicesActivityTest {
    /**
     * A new harness for each test, stopped in tearDown so that no server or state carries over
     * into the next test.
     */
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
    public void showsTheServicesOnceTokenAndRootHaveLoaded() throws Exception {
        harness.startServer();
        SelectServicesActivity activity = harness.openServices();
        View tunein = activity.findViewById(R.id.service_tunein);
        // waitFor polls until the condition holds. The assertions below rely on the listing having
        // arrived, which the service_tunein button shows.
        AppHarness.waitFor(() -> tunein.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.service_deezer).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.service_tidal).getVisibility());
        // GONE, not the INVISIBLE state that the buttons keep when loading fails (see the next
        // test), so this button takes no room once the services are known.
        assertEquals(View.GONE, activity.findViewById(R.id.service_qobuz).getVisibility());
    }

    @Test
    public void aRefusedTokenShowsAnAuthenticationError() throws Exception {
        harness.startServer("another secret");
        SelectServicesActivity activity = harness.openServices();
        // Waits on the text of the latest toast, because the refused token leaves no other visible
        // trace.
        AppHarness.waitFor(() -> "Authentication Error".equals(ShadowToast.getTextOfLatestToast()));
        // The buttons keep the INVISIBLE state they were in before any listing arrived.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.service_tunein).getVisibility());
    }
}
