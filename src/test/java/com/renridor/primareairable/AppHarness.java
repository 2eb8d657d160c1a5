package com.renridor.primareairable;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.IBinder;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListView;

import com.renridor.dlnalib.HsUpnpHandler;
import com.renridor.primareairable.activity.MainActivity;
import com.renridor.primareairable.activity.SelectServicesActivity;
import com.renridor.primareairable.service.AppUPnPService;
import com.renridor.standin.AirableServer;
import com.renridor.standin.StandInRenderer;

import org.fourthline.cling.registry.Registry;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The host's part that Robolectric leaves to the test: it creates the app's UPnP service the way
 * the platform would for bindService, and starts the launcher activity from the manifest.
 */
public final class AppHarness {
    private final AppUPnPService service;
    private final HsUpnpHandler upnp;
    private AirableServer server;
    private StandInRenderer renderer;

    private AppHarness(AppUPnPService service, HsUpnpHandler upnp) {
        this.service = service;
        this.upnp = upnp;
    }

    /**
     * Creates AppUPnPService and hands its binder to Robolectric, so the app's bindService gets it.
     */
    public static AppHarness start() {
        Application app = RuntimeEnvironment.getApplication();
        AppUPnPService service = Robolectric.setupService(AppUPnPService.class);
        IBinder binder = service.onBind(new Intent(app, AppUPnPService.class));
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AppUPnPService.class), binder);
        return new AppHarness(service, (HsUpnpHandler) binder);
    }

    public Registry registry() {
        return upnp.getControlPoint().getRegistry();
    }

    public HsUpnpHandler upnp() {
        return upnp;
    }

    /**
     * Starts the activity the manifest names for the launcher.
     */
    @SuppressWarnings("unchecked")
    public <T extends Activity> ActivityController<T> launch() throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ResolveInfo> launchers = app.getPackageManager().queryIntentActivities(intent, 0);
        Class<T> launcher = (Class<T>) Class.forName(launchers.get(0).activityInfo.name);
        ActivityController<T> controller = Robolectric.buildActivity(launcher, intent).setup();
        // Robolectric may still list activities that an earlier test started.
        while (shadowOf(controller.get()).getNextStartedActivity() != null) {
        }
        while (shadowOf(controller.get()).getNextStartedActivityForResult() != null) {
        }
        return controller;
    }

    public void stop() {
        // The playback's clock runs until it is disposed.
        if (PrimareAirApp.instance.getMyPlayback() != null) {
            PrimareAirApp.instance.getMyPlayback().dispose();
        }
        service.onDestroy();
        if (server != null) {
            server.stop();
        }
        if (renderer != null) {
            renderer.shutdown();
        }
    }

    /**
     * Starts the web API stand-in where the app's settings point, with the catalog that the
     * "airable.catalog" system property names.
     */
    public AirableServer startServer() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String secret = app.getString(R.string.airable_secret);
        return startServer(secret);
    }

    public AirableServer startServer(String secret) throws Exception {
        server = startAirableServer(secret);
        return server;
    }

    public static AirableServer startAirableServer(String secret) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        int port = Uri.parse(app.getString(R.string.airable_base_url)).getPort();
        AirableServer server = new AirableServer(new File(System.getProperty("airable.catalog")), secret, port);
        server.start();
        return server;
    }

    /**
     * From the launcher to the service screen as a user gets there: the renderer stand-in is
     * tapped on the renderer list, and the connecting screen moves on.
     */
    public SelectServicesActivity openServices() throws Exception {
        MainActivity main = this.<MainActivity>launch().get();
        ListView list = main.findViewById(R.id.list_devices);
        renderer = new StandInRenderer("Living Room");
        registry().addDevice(renderer.getDevice());
        waitFor(() -> list.getAdapter().getCount() == 1);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Activity connecting = follow(main);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return follow(connecting);
    }

    public StandInRenderer renderer() {
        return renderer;
    }

    /**
     * Waits until the given activity has started one of this type, and creates it.
     */
    public static <T extends Activity> T started(Activity from, Class<T> type) throws Exception {
        return Robolectric.buildActivity(type, startedIntent(from, type)).setup().get();
    }

    /**
     * Waits until the given activity has started one of this type, and gives its intent.
     */
    public static Intent startedIntent(Activity from, Class<?> type) throws Exception {
        Intent[] found = new Intent[1];
        waitFor(() -> {
            Intent next;
            while (found[0] == null && (next = shadowOf(from).getNextStartedActivity()) != null) {
                if (type.getName().equals(next.getComponent().getClassName())) {
                    found[0] = next;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    /**
     * Waits until the given activity has started one of this type for a result.
     */
    public static ShadowActivity.IntentForResult startedForResult(Activity from, Class<?> type) throws Exception {
        ShadowActivity.IntentForResult[] found = new ShadowActivity.IntentForResult[1];
        waitFor(() -> {
            ShadowActivity.IntentForResult next;
            while (found[0] == null && (next = shadowOf(from).getNextStartedActivityForResult()) != null) {
                if (type.getName().equals(next.intent.getComponent().getClassName())) {
                    found[0] = next;
                }
            }
            return found[0] != null;
        });
        // It was also listed as started.
        shadowOf(from).getNextStartedActivity();
        return found[0];
    }

    /**
     * Creates the activity that the given one started last, with the intent it was started with.
     */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T follow(Activity from) throws ClassNotFoundException {
        Intent intent = null;
        for (Intent next; (next = shadowOf(from).getNextStartedActivity()) != null; ) {
            intent = next;
        }
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * Runs the main looper, its clock keeping pace with real time, until the condition holds, for
     * work that arrives from other threads.
     */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            Thread.sleep(20);
        }
    }
}
