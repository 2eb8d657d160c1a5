package com.renridor.primareairable;

import com.facebook.soloader.SoLoader;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

/**
 * Runs before Robolectric creates the application: Fresco's native loader has no library folder
 * on the JVM, so it is put in test mode.
 */
public class SoLoaderTestModePlugin implements TestEnvironmentLifecyclePlugin {
    @Override
    public void onSetupApplicationState() {
        SoLoader.setInTestMode();
    }
}
