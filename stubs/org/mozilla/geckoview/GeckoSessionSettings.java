// Stand-in for the GeckoView browser engine, which no registry here serves: the members the app calls, and nothing is fetched or rendered.
package org.mozilla.geckoview;

/** The stand-in renders nothing, so it keeps none of these settings. */
public final class GeckoSessionSettings {
    public static final int DISPLAY_MODE_STANDALONE = 2;

    public static final class Builder {
        /**
         * Ignores mode, which GeckoView's builder keeps in the settings.
         */
        public Builder displayMode(int mode) {
            return this;
        }

        public Builder suspendMediaWhenInactive(boolean suspend) {
            return this;
        }

        public GeckoSessionSettings build() {
            return new GeckoSessionSettings();
        }
    }
}
