// Stand-in for the GeckoView browser engine, which no registry here serves: the members the app calls, and nothing is fetched or rendered.
package org.mozilla.geckoview;

/** The stand-in renders nothing, so it keeps none of these settings. */
public final class GeckoRuntimeSettings {
    public static final int COLOR_SCHEME_DARK = 1;

    public static final class Builder {
        public Builder lowMemoryDetection(boolean enabled) {
            return this;
        }

        public Builder preferredColorScheme(int scheme) {
            return this;
        }

        public Builder automaticFontSizeAdjustment(boolean enabled) {
            return this;
        }

        public Builder consoleOutput(boolean enabled) {
            return this;
        }

        public Builder remoteDebuggingEnabled(boolean enabled) {
            return this;
        }

        public GeckoRuntimeSettings build() {
            return new GeckoRuntimeSettings();
        }
    }
}
