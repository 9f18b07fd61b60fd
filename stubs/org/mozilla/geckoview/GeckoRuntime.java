// Stand-in for the GeckoView browser engine, which no registry here serves: the members the app calls, and nothing is fetched or rendered.
package org.mozilla.geckoview;

import android.content.Context;

public final class GeckoRuntime {
    private final WebExtensionController extensions = new WebExtensionController();

    private GeckoRuntime() {
    }

    /**
     * Ignores both arguments, where GeckoView's create starts the engine with them.
     */
    public static GeckoRuntime create(Context context, GeckoRuntimeSettings settings) {
        return new GeckoRuntime();
    }

    public WebExtensionController getWebExtensionController() {
        return extensions;
    }
}
