/*
 * Holds one GeckoRuntime for the whole process, created on the first call to runtime() with a dark
 * preferred color scheme, low-memory detection and automatic font sizing. It also keeps a
 * blockerReady flag that other code sets and reads.
 */
package com.zentanex.app;

import android.app.Application;

import org.mozilla.geckoview.GeckoRuntime;
import org.mozilla.geckoview.GeckoRuntimeSettings;

public final class BrowserApplication extends Application {
    private GeckoRuntime runtime;
    private boolean blockerReady;

    public boolean blockerReady() {
        return blockerReady;
    }

    public void setBlockerReady(boolean ready) {
        blockerReady = ready;
    }

    /**
     * Synchronized so that first calls made at the same time still create only one runtime.
     */
    public synchronized GeckoRuntime runtime() {
        if (runtime == null) {
            runtime = GeckoRuntime.create(this, new GeckoRuntimeSettings.Builder()
                    .lowMemoryDetection(true)
                    .preferredColorScheme(GeckoRuntimeSettings.COLOR_SCHEME_DARK)
                    .automaticFontSizeAdjustment(true)
                    // No console output and no remote debugging.
                    .consoleOutput(false)
                    .remoteDebuggingEnabled(false)
                    .build());
        }
        return runtime;
    }
}
