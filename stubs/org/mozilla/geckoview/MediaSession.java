// Stand-in for the GeckoView browser engine, which no registry here serves: the members the app calls, and nothing is fetched or rendered.
package org.mozilla.geckoview;

public class MediaSession {
    /**
     * All methods are abstract here, so implementers must override each; GeckoView gives them
     * default no-op bodies.
     */
    public interface Delegate {
        void onPlay(GeckoSession session, MediaSession mediaSession);

        void onPause(GeckoSession session, MediaSession mediaSession);

        void onStop(GeckoSession session, MediaSession mediaSession);

        void onDeactivated(GeckoSession session, MediaSession mediaSession);

        void onFullscreen(GeckoSession session, MediaSession mediaSession, boolean enabled,
                ElementMetadata meta);
    }

    public static class ElementMetadata {
        public final long width;
        public final long height;

        public ElementMetadata(long width, long height) {
            this.width = width;
            this.height = height;
        }
    }
}
