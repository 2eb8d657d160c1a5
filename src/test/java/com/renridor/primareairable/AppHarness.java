package com.renridor.primareairable;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.IBinder;
import android.os.Looper;

import com.renridor.dlnalib.HsUpnpHandler;
import com.renridor.primareairable.service.AppUPnPService;

import org.fourthline.cling.registry.Registry;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The host's part that Robolectric leaves to the test: it creates the app's UPnP service the way
 * the platform would for bindService, and starts the launcher activity from the manifest.
 */
public final class AppHarness {
    private final AppUPnPService service;
    private final HsUpnpHandler upnp;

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
        return Robolectric.buildActivity(launcher, intent).setup();
    }

    public void stop() {
        service.onDestroy();
    }

    /**
     * Runs the main looper until the condition holds, for work that arrives from other threads.
     */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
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
