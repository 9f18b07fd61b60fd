// Stand-in for the GeckoView browser engine, which no registry here serves: the members the app calls, and nothing is fetched or rendered.
package org.mozilla.geckoview;

public final class GeckoWebExecutor {
    /**
     * Runtime ignored; GeckoView's executor uses it.
     */
    public GeckoWebExecutor(GeckoRuntime runtime) {
    }

    /** Opens no connection: the stand-in reaches no network. */
    public void speculativeConnect(String uri) {
    }
}
