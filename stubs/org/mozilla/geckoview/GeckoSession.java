// Stand-in for the GeckoView browser engine, which no registry here serves: the members the app calls, and nothing is fetched or rendered.
package org.mozilla.geckoview;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * A browser tab. Its delegates can be read back, so that a run fires the engine's events through
 * them. loadUri, reload and goBack ask onLoadRequest and, when allowed, report the page as loaded.
 */
public class GeckoSession {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<String> history = new ArrayList<>();
    private final WebExtension.SessionController extensions = new WebExtension.SessionController();
    private NavigationDelegate navigationDelegate;
    private ProgressDelegate progressDelegate;
    private ContentDelegate contentDelegate;
    private PermissionDelegate permissionDelegate;
    private ScrollDelegate scrollDelegate;
    private MediaSession.Delegate mediaSessionDelegate;

    /**
     * Ignores its settings, and open, close, setActive and exitFullScreen below do nothing, where
     * GeckoView uses them to start, end and drive a tab in the runtime.
     */
    public GeckoSession(GeckoSessionSettings settings) {
    }

    public void open(GeckoRuntime runtime) {
    }

    public void close() {
    }

    public void setActive(boolean active) {
    }

    public void exitFullScreen() {
    }

    public void loadUri(String uri) {
        load(uri, history.size());
    }

    public void reload() {
        if (!history.isEmpty()) load(history.get(history.size() - 1), history.size() - 1);
    }

    public void goBack() {
        if (history.size() > 1) load(history.get(history.size() - 2), history.size() - 2);
    }

    /** Keeps the first kept entries of the history when the load is allowed. */
    private void load(String uri, int kept) {
        // This needs a navigation delegate or it throws, whereas GeckoView loads without one. An
        // allowed load always succeeds: in one posted step it reports the location, start, stop
        // and first paint. It never calls onCanGoBack, onProgressChange or onLoadError, and the
        // request is always marked as neither a redirect nor a user gesture.
        String trigger = history.isEmpty() ? null : history.get(history.size() - 1);
        navigationDelegate.onLoadRequest(this,
                new NavigationDelegate.LoadRequest(uri, trigger, false, false))
                .accept(answer -> {
                    if (answer != AllowOrDeny.ALLOW) return;
                    history.subList(kept, history.size()).clear();
                    history.add(uri);
                    handler.post(() -> {
                        navigationDelegate.onLocationChange(this, uri, new ArrayList<>(), kept > 0);
                        if (progressDelegate != null) {
                            progressDelegate.onPageStart(this, uri);
                            progressDelegate.onPageStop(this, true);
                        }
                        if (contentDelegate != null) contentDelegate.onFirstContentfulPaint(this);
                    });
                }, null);
    }

    public WebExtension.SessionController getWebExtensionController() {
        return extensions;
    }

    public NavigationDelegate getNavigationDelegate() {
        return navigationDelegate;
    }

    public void setNavigationDelegate(NavigationDelegate delegate) {
        navigationDelegate = delegate;
    }

    public ProgressDelegate getProgressDelegate() {
        return progressDelegate;
    }

    public void setProgressDelegate(ProgressDelegate delegate) {
        progressDelegate = delegate;
    }

    public ContentDelegate getContentDelegate() {
        return contentDelegate;
    }

    public void setContentDelegate(ContentDelegate delegate) {
        contentDelegate = delegate;
    }

    public PermissionDelegate getPermissionDelegate() {
        return permissionDelegate;
    }

    public void setPermissionDelegate(PermissionDelegate delegate) {
        permissionDelegate = delegate;
    }

    public ScrollDelegate getScrollDelegate() {
        return scrollDelegate;
    }

    public void setScrollDelegate(ScrollDelegate delegate) {
        scrollDelegate = delegate;
    }

    public MediaSession.Delegate getMediaSessionDelegate() {
        return mediaSessionDelegate;
    }

    public void setMediaSessionDelegate(MediaSession.Delegate delegate) {
        mediaSessionDelegate = delegate;
    }

    public interface NavigationDelegate {
        void onCanGoBack(GeckoSession session, boolean canGoBack);

        GeckoResult<AllowOrDeny> onLoadRequest(GeckoSession session, LoadRequest request);

        GeckoResult<AllowOrDeny> onSubframeLoadRequest(GeckoSession session, LoadRequest request);

        GeckoResult<GeckoSession> onNewSession(GeckoSession session, String uri);

        void onLocationChange(GeckoSession session, String url,
                List<PermissionDelegate.ContentPermission> perms, Boolean canGoBack);

        GeckoResult<String> onLoadError(GeckoSession session, String uri, WebRequestError error);

        class LoadRequest {
            public final String uri;
            public final String triggerUri;
            public final boolean isRedirect;
            public final boolean hasUserGesture;

            public LoadRequest(String uri, String triggerUri, boolean isRedirect,
                    boolean hasUserGesture) {
                this.uri = uri;
                this.triggerUri = triggerUri;
                this.isRedirect = isRedirect;
                this.hasUserGesture = hasUserGesture;
            }
        }
    }

    public interface ProgressDelegate {
        void onPageStart(GeckoSession session, String url);

        void onPageStop(GeckoSession session, boolean success);

        void onProgressChange(GeckoSession session, int progress);
    }

    public interface ContentDelegate {
        void onFirstContentfulPaint(GeckoSession session);

        void onFullScreen(GeckoSession session, boolean fullScreen);

        void onExternalResponse(GeckoSession session, WebResponse response);

        void onCloseRequest(GeckoSession session);

        void onCrash(GeckoSession session);
    }

    public interface ScrollDelegate {
        void onScrollChanged(GeckoSession session, int scrollX, int scrollY);
    }

    public interface PermissionDelegate {
        int PERMISSION_AUTOPLAY_INAUDIBLE = 4;
        int PERMISSION_AUTOPLAY_AUDIBLE = 5;

        GeckoResult<Integer> onContentPermissionRequest(GeckoSession session,
                ContentPermission perm);

        void onAndroidPermissionsRequest(GeckoSession session, String[] permissions,
                Callback callback);

        void onMediaPermissionRequest(GeckoSession session, String uri, MediaSource[] video,
                MediaSource[] audio, MediaCallback callback);

        class ContentPermission {
            public static final int VALUE_ALLOW = 1;
            public static final int VALUE_DENY = 2;

            public final int permission;

            public ContentPermission(int permission) {
                this.permission = permission;
            }
        }

        interface Callback {
            void reject();
        }

        interface MediaCallback {
            void reject();
        }

        class MediaSource {
        }
    }
}
