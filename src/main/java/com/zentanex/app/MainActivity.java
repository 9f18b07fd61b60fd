/*
 * Runs a GeckoView browser that loads the site only after two bundled extensions are in place: a
 * player UI, and a content blocker that must report ready. The sessions list works as a stack
 * whose last entry is shown. onCreate first requires a one-time age confirmation. startBrowser
 * then opens a blank session, and installEssentials installs both extensions in parallel.
 * loadInitialPageWhenReady loads pendingUrl once every readiness flag agrees, and a delayed
 * runnable turns a stalled setup into a failure screen. Each session's delegates apply
 * NavigationPolicy, offer ad redirects and external responses to other apps, track back state and
 * URLs per session, and drive fullscreen, keep-screen-on and picture-in-picture, while an inner
 * listener renders Updater events in the update card.
 */
package com.zentanex.app;

import android.app.AlertDialog;
import android.app.PictureInPictureParams;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Rational;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.activity.ComponentActivity;
import androidx.activity.OnBackPressedCallback;
import androidx.core.splashscreen.SplashScreen;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.mozilla.geckoview.AllowOrDeny;
import org.mozilla.geckoview.GeckoResult;
import org.mozilla.geckoview.GeckoRuntime;
import org.mozilla.geckoview.GeckoSession;
import org.mozilla.geckoview.GeckoSessionSettings;
import org.mozilla.geckoview.GeckoView;
import org.mozilla.geckoview.GeckoWebExecutor;
import org.mozilla.geckoview.MediaSession;
import org.mozilla.geckoview.WebExtension;
import org.mozilla.geckoview.WebExtensionController;
import org.mozilla.geckoview.WebRequestError;
import org.mozilla.geckoview.WebResponse;

public final class MainActivity extends ComponentActivity {
    /**
     * Extension id passed to ensureBuiltIn together with the blocker's bundled asset folder.
     */
    private static final String BLOCKER_ID = "uBlock0@raymondhill.net";
    /**
     * Cap on open sessions: page popups (onNewSession) and blocker tabs (onNewTab) are refused at
     * this count, and opening the filter settings closes the top session first to stay under it.
     */
    private static final int MAX_SESSIONS = 3;

    /**
     * Used as a stack: the last element is current() and is the one attached to the GeckoView;
     * showSession moves a session to the end.
     */
    private final List<GeckoSession> sessions = new ArrayList<>();
    /**
     * Last onCanGoBack value per session; a missing entry counts as false through
     * Boolean.TRUE.equals, and entries are dropped when a session closes or crashes.
     */
    private final Map<GeckoSession, Boolean> backAvailable = new HashMap<>();
    /**
     * Last URL reported by onLocationChange per session, read by onFilmPage,
     * onFirstContentfulPaint and the search for an already open filter settings page.
     */
    private final Map<GeckoSession, String> sessionUrls = new HashMap<>();
    private AppChrome chrome;
    private Updater updater;
    private OnBackPressedCallback backCallback;
    private GeckoView browser;
    private ProgressBar progress;
    private GeckoRuntime runtime;
    private WebExtension blocker;
    /**
     * The error page URI most recently returned from onLoadError; onLoadRequest allows exactly
     * this URI so the error page itself is not denied as a non-site load.
     */
    private String errorPageUri;
    /**
     * URL to load once the extensions are ready; it also follows the current session's site
     * location and is saved in onSaveInstanceState, so a recreated activity reopens it.
     */
    private String pendingUrl;
    /**
     * Site URL of the current session's last handled load error; retry() and the network watcher
     * reload it, and a clean page stop clears it.
     */
    private String failedUrl;
    private boolean reportedDrawn;
    private boolean navigationFailed;
    private boolean externalPrompt;
    /**
     * Session and elapsed time of the last load NavigationPolicy flagged as an ad click; a
     * redirect from that same session within 15 seconds counts as an ad redirect.
     */
    private GeckoSession adClickTab;
    private boolean fullScreen;
    private long videoWidth;
    private long videoHeight;
    private boolean mediaPlaying;
    private boolean inPictureInPicture;
    /**
     * True while the first page (pendingUrl) still waits for the extensions; the ready timeout and
     * onPageStop both read it.
     */
    private boolean initialPagePending;
    /**
     * Set while an install, enable, disable or uninstall of the blocker is in flight;
     * installEssentials, installBlocker, reinstallBlocker, navigateTo and loadInitialPageWhenReady
     * do nothing while it is set.
     */
    private boolean blockerBusy;
    private boolean blockerFailed;
    /**
     * Set when protection is switched back on, so the current page reloads once the blocker sends
     * its ready message.
     */
    private boolean reloadAfterReady;
    private boolean playerUiReady;
    private boolean loadedOffline;
    /**
     * Counts expirations of the ready timeout since the last ready message or reinstall; a nonzero
     * count makes retry() reinstall the blocker and selects the longer failure message.
     */
    private int readyTimeouts;
    private long adClickAt;
    private long launchedAt;
    private ConnectivityManager.NetworkCallback networkWatch;
    private boolean started;
    /**
     * Starts true so that sessions shown from onCreate, before the first onResume, are made
     * active.
     */
    private boolean foreground = true;
    private boolean protectionEnabled = true;
    private String blockerOrigin;
    private SharedPreferences preferences;
    private final Handler handler =
            new Handler(Looper.getMainLooper());
    /**
     * A late expiry after readiness does nothing, because loadInitialPageWhenReady has already
     * cleared both flags; otherwise the wait is counted as a timeout and reported as a blocker
     * failure.
     */
    private final Runnable readyTimeout = () -> {
        if (!initialPagePending && !reloadAfterReady) return;
        initialPagePending = false;
        reloadAfterReady = false;
        readyTimeouts++;
        blockerFailure();
    };
    /**
     * The cast requires the application object to be a BrowserApplication, which supplies the
     * shared runtime and the blocker-ready flag.
     */
    private BrowserApplication application() {
        return (BrowserApplication) getApplication();
    }

    /**
     * The deep link from the launch intent wins; the saved siteUrl is used only when the activity
     * is recreated from a launch intent that carries no data, and both go through
     * NavigationPolicy.deepLink.
     */
    @Override public void onCreate(Bundle saved) {
        // Must be called before super.onCreate.
        SplashScreen.installSplashScreen(this);
        super.onCreate(saved);
        launchedAt = SystemClock.elapsedRealtime();
        preferences = getSharedPreferences("browser", MODE_PRIVATE);
        pendingUrl = NavigationPolicy.deepLink(getIntent().getDataString());
        if (saved != null && getIntent().getData() == null)
            pendingUrl = NavigationPolicy.deepLink(saved.getString("siteUrl"));

        // createUi must run before the status check below, since it creates the updater that check
        // calls.
        createUi();

        // An install outcome can arrive as the launch intent.
        if (Updater.ACTION_STATUS.equals(getIntent().getAction()))
            updater.onStatus(getIntent());
        // The browser does not start until the age dialog is accepted: the dialog cannot be
        // cancelled, accepting stores the flag and starts the browser, and the other button
        // finishes the activity.
        if (!preferences.getBoolean("adultAccepted", false)) {
            new AlertDialog.Builder(this)
                    .setTitle("အသက် ၁၈ နှစ်နှင့်အထက်အတွက်သာ")
                    .setMessage("ZentaNex တွင် လူကြီးများအတွက် အကြောင်းအရာများ ပါဝင်ပါသည်။")
                    .setCancelable(false)
                    .setPositiveButton("၁၈ နှစ် ပြည့်ပြီးပါပြီ", (d, w) -> {
                        preferences.edit().putBoolean("adultAccepted", true).apply();
                        startBrowser();
                    })
                    .setNegativeButton("ထွက်မည်", (d, w) -> finish())
                    .show();
            // Returning here keeps startBrowser from running before the dialog is answered; the
            // positive button starts it instead.
            return;
        }
        startBrowser();
    }

    /**
     * The chrome receives retry and menu as callbacks, and owns the GeckoView and progress bar
     * that this activity keeps references to.
     */
    private void createUi() {
        chrome = new AppChrome(this, this::retry, this::menu);
        browser = chrome.browser;
        progress = chrome.progress;
        setContentView(chrome.root);
        updater = new Updater(this, new UpdateUi());

        // The callback starts disabled; updateBack enables it only when back has something to do
        // inside the app, so the system's own back handling applies otherwise.
        backCallback = new OnBackPressedCallback(false) {
            @Override public void handleOnBackPressed() { back(); }
        };
        getOnBackPressedDispatcher().addCallback(this, backCallback);
    }

    /**
     * Intercepts back while in fullscreen, while more than one session is open, or while the
     * current session has history; back() then handles the same cases in that order.
     */
    private void updateBack() {
        GeckoSession session = current();
        backCallback.setEnabled(fullScreen || sessions.size() > 1
                || (session != null && Boolean.TRUE.equals(backAvailable.get(session))));
    }

    /**
     * Picks a recovery by state. Example: after a ready timeout, readyTimeouts is 1 and
     * blockerFailed is true, so an installed blocker is reinstalled; a plain page failure with
     * blockerFailed false reloads failedUrl or the current page; any other failure runs
     * installEssentials again.
     */
    private void retry() {
        if (!started) {
            startBrowser();
        } else if (blockerFailed && readyTimeouts > 0 && blocker != null) {
            reinstallBlocker();
        } else if (!blockerFailed && current() != null) {
            if (failedUrl != null) current().loadUri(failedUrl);
            else current().reload();
        } else {
            installEssentials();
        }
    }

    /**
     * Only a network the system has validated counts as online; when the ConnectivityManager
     * service is unavailable the device is assumed online.
     */
    private boolean online() {
        ConnectivityManager manager =
                getSystemService(ConnectivityManager.class);
        if (manager == null) return true;
        Network network = manager.getActiveNetwork();
        NetworkCapabilities capabilities =
                network == null ? null : manager.getNetworkCapabilities(network);
        return capabilities != null
                && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
    }

    /** Recover from a connection problem without requiring a manual retap. */
    private void watchNetwork() {
        // Only one callback is registered at a time, and none when the device is already online.
        if (networkWatch != null) return;
        ConnectivityManager manager =
                getSystemService(ConnectivityManager.class);
        if (manager == null || online()) return;
        networkWatch = new ConnectivityManager.NetworkCallback() {
            @Override public void onAvailable(Network network) {
                // The callback is posted to the main-thread handler so that sessions and flags are
                // only touched on the main thread.
                handler.post(() -> {
                    if (isDestroyed() || current() == null) return;
                    // The watch ends on the first available network, so each watch gives at most
                    // one automatic recovery.
                    unwatchNetwork();
                    if (failedUrl != null) retry();
                    else if (loadedOffline) current().reload();
                });
            }
        };
        try {
            manager.registerNetworkCallback(
                    new NetworkRequest.Builder()
                            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                            .addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
                            .build(), networkWatch);
        } catch (RuntimeException error) {
            // Recovery is best-effort; do not tear down the browser if the OS
            // rejects the network request.
            networkWatch = null;
        }
    }

    private void unwatchNetwork() {
        if (networkWatch == null) return;
        ConnectivityManager manager =
                getSystemService(ConnectivityManager.class);
        if (manager != null) {
            try {
                manager.unregisterNetworkCallback(networkWatch);
            } catch (RuntimeException ignored) {
                // Already unregistered.
            }
        }
        networkWatch = null;
    }

    /**
     * Null only before startBrowser has shown a session, or after onDestroy clears the list.
     */
    private GeckoSession current() {
        return sessions.isEmpty() ? null : sessions.get(sessions.size() - 1);
    }

    /**
     * The speculative connection to the home page warms up while the extensions install; the
     * about:blank load gives the session a page that onPageStart ignores, so the launch screen
     * stays up.
     */
    private void startBrowser() {
        started = true;
        runtime = application().runtime();
        new GeckoWebExecutor(runtime).speculativeConnect(NavigationPolicy.HOME);
        showSession(newSession());
        current().loadUri("about:blank");
        installEssentials();
    }

    /**
     * True until a ready message has been seen once; reinstallBlocker clears the stored flag so
     * the next setup counts as a first run again.
     */
    private boolean firstRun() {
        return !preferences.getBoolean("blockerReadyOnce", false);
    }

    /**
     * The first-run wording differs from the one used on later starts; firstRun() chooses between
     * them.
     */
    private String preparingMessage() {
        if (firstRun()) {
            return "ကြော်ငြာကာကွယ်မှုကို ပထမအကြိမ် ပြင်ဆင်နေသည်… "
                    + "(တစ်မိနစ်ခန့် ကြာနိုင်သည်)";
        }
        return "\u101c\u102f\u1036\u1001\u103c\u102f\u1036\u1005\u103d\u102c \u1016\u103d\u1004\u1037\u103a\u101b\u1014\u103a \u1015\u103c\u1004\u103a\u1006\u1004\u103a\u1014\u1031\u101e\u100a\u103a\u2026";
    }

    /**
     * Removing the callback first keeps a single pending timeout. Example: on a first run the
     * limit is 150 seconds, and once blockerReadyOnce is stored it is 45 seconds.
     */
    private void armReadyTimeout() {
        handler.removeCallbacks(readyTimeout);
        /* The first filter list setup gets a longer timeout than later starts. */
        handler.postDelayed(readyTimeout, firstRun() ? 150_000 : 45_000);
    }

    /** Recover a failed uBlock installation without asking for reinstall. */
    private void reinstallBlocker() {
        if (blockerBusy) return;
        blockerBusy = true;
        blockerFailed = false;
        application().setBlockerReady(false);
        chrome.preparing("ကြော်ငြာကာကွယ်မှုကို အသစ်ပြန်တပ်နေသည်…");
        WebExtension old = blocker;
        blocker = null;
        blockerOrigin = null;
        runtime.getWebExtensionController().uninstall(old)
                .accept(ignored -> {
                    if (isDestroyed()) return;
                    blockerBusy = false;
                    readyTimeouts = 0;
                    preferences.edit().remove("blockerReadyOnce").apply();
                    installEssentials();
                }, throwable -> blockerFailure());
    }

    /**
     * Both extension requests end in loadInitialPageWhenReady, which loads only when the player UI
     * flag and the blocker's ready flag are both set, so the order in which they finish does not
     * matter.
     */
    private void installEssentials() {
        if (blockerBusy) return;
        initialPagePending = true;
        playerUiReady = false;
        chrome.preparing(preparingMessage());
        armReadyTimeout();
        /* The player UI and the blocker are installed in parallel. */
        runtime.getWebExtensionController()
                .ensureBuiltIn("resource://android/assets/player-ui/",
                        "player-ui@zentanex.app")
                .accept(ignored -> {
                    playerUiReady = true;
                    loadInitialPageWhenReady();
                }, throwable -> blockerFailure());
        // installBlocker leaves blockerBusy set until applyProtection completes, which holds off
        // loadInitialPageWhenReady until then.
        installBlocker();
    }

    /**
     * The completion handler stores the extension, registers the native message and tab delegates,
     * and then enables the extension explicitly through applyProtection.
     */
    private void installBlocker() {
        if (blockerBusy) return;
        blockerFailed = false;
        blockerBusy = true;
        chrome.preparing(preparingMessage());
        runtime.getWebExtensionController()
                .ensureBuiltIn("resource://android/assets/ublock/", BLOCKER_ID)
                .accept(extension -> {
                    if (isDestroyed()) return;
                    blocker = extension;
                    extension.setMessageDelegate(new WebExtension.MessageDelegate() {
                        @Override public GeckoResult<Object> onMessage(String name,
                                Object message, WebExtension.MessageSender sender) {
                            // Only a JSON object with ready set to true counts; any other message
                            // is answered with false.
                            if (message instanceof JSONObject json
                                    && json.optBoolean("ready", false)) {
                                // Marks the blocker ready, resets the timeout count and stores
                                // blockerReadyOnce, so later launches get the shorter timeout.
                                application().setBlockerReady(true);
                                readyTimeouts = 0;
                                preferences.edit()
                                        .putBoolean("blockerReadyOnce", true).apply();
                                loadInitialPageWhenReady();
                                return GeckoResult.fromValue(true);
                            }
                            return GeckoResult.fromValue(false);
                        }
                    }, "bnt_blocker");
                    extension.setTabDelegate(new WebExtension.TabDelegate() {
                        @Override public GeckoResult<GeckoSession> onNewTab(
                                WebExtension source, WebExtension.CreateTabDetails details) {
                            // Tabs the extension asks for are allowed only on the extension's own
                            // origin and below MAX_SESSIONS; returning null refuses the tab.
                            if (!isBlockerPage(details.url)
                                    || sessions.size() >= MAX_SESSIONS) return null;
                            // Created unopened because the session is handed back to Gecko through
                            // the returned result.
                            GeckoSession session = newSession(false);
                            showSession(session);
                            return GeckoResult.fromValue(session);
                        }
                    });
                    applyProtection(true, true);
                }, throwable -> blockerFailure());
    }

    /** Enable/disable uBO explicitly and wait for its ready signal. */
    private void applyProtection(boolean enabled, boolean initial) {
        blockerBusy = true;
        if (initial) initialPagePending = true;
        else if (enabled) reloadAfterReady = true;
        if (!enabled) application().setBlockerReady(false);

        WebExtensionController controller = runtime.getWebExtensionController();
        (enabled ? controller.enable(blocker,
                WebExtensionController.EnableSource.USER)
                : controller.disable(blocker,
                WebExtensionController.EnableSource.USER))
                .accept(updated -> {
            if (isDestroyed()) return;
            // Keeps the extension object returned by the controller when there is one, since its
            // metaData is read below.
            if (updated != null) blocker = updated;
            if (enabled && blocker.metaData.optionsPageUrl != null) {
                Uri uri = Uri.parse(blocker.metaData.optionsPageUrl);
                blockerOrigin = uri.getScheme() + "://" + uri.getAuthority();
            }
            blockerBusy = false;
            if (!enabled) application().setBlockerReady(false);
            protectionEnabled = enabled;
            chrome.protection(enabled);
            if (enabled) {
                loadInitialPageWhenReady();
                // If loadInitialPageWhenReady already consumed the pending load or reload, no
                // timeout is armed; otherwise the wait for the ready message is bounded again.
                if (initialPagePending || reloadAfterReady) armReadyTimeout();
            } else if (current() != null) current().reload();
        }, throwable -> blockerFailure());
    }

    /**
     * Called from the player UI install, the ready message and applyProtection, and whichever
     * arrives last passes every check. Example: the player UI finishes first and returns here
     * because blockerReady is still false; the later ready message then loads pendingUrl.
     */
    private void loadInitialPageWhenReady() {
        if (blockerBusy || blockerFailed || !playerUiReady
                || !application().blockerReady() || isDestroyed()) return;
        handler.removeCallbacks(readyTimeout);
        chrome.protection(true);
        if (initialPagePending) {
            initialPagePending = false;
            // A session is created here if none exists, so the initial load always has a target.
            if (current() == null) showSession(newSession());
            current().loadUri(pendingUrl);
        } else if (reloadAfterReady && current() != null) {
            reloadAfterReady = false;
            current().reload();
        }
    }

    /**
     * Clearing blockerBusy lets retry() start another install; the message depends on whether the
     * failure came from a timeout.
     */
    private void blockerFailure() {
        if (isDestroyed()) return;
        blockerBusy = false;
        blockerFailed = true;
        handler.removeCallbacks(readyTimeout);
        chrome.problem(readyTimeouts > 0
                ? "ကြော်ငြာကာကွယ်မှု ပြင်ဆင်၍ မပြီးပါ။ ပြန်စမ်းမည် ကိုနှိပ်ပါ — "
                        + "ကာကွယ်မှုကို အသစ်ပြန်တပ်ပါမည်။"
                : "ကြော်ငြာကာကွယ်မှု ပြင်ဆင်မရပါ။ ပြန်စမ်းမည် ကိုနှိပ်ပါ။");
    }

    /**
     * Compares scheme plus authority with the recorded blocker origin; the result is false while
     * that origin is unknown, for example during a reinstall.
     */
    private boolean isBlockerPage(String url) {
        if (url == null || blockerOrigin == null) return false;
        Uri uri = Uri.parse(url);
        return (uri.getScheme() + "://" + uri.getAuthority())
                .equals(blockerOrigin);
    }

    private GeckoSession newSession() {
        return newSession(true);
    }

    /**
     * Sessions use standalone display mode and suspend media when inactive. With open set to false
     * the session is returned unopened for Gecko to open, and each new session starts inactive
     * until showSession activates it.
     */
    private GeckoSession newSession(boolean open) {
        GeckoSession session = new GeckoSession(new GeckoSessionSettings.Builder()
                .displayMode(GeckoSessionSettings.DISPLAY_MODE_STANDALONE)
                .suspendMediaWhenInactive(true).build());
        // Content may only autoplay; every other content permission is denied, and Android
        // permission and camera or microphone requests are rejected.
        session.setPermissionDelegate(new GeckoSession.PermissionDelegate() {
            @Override public GeckoResult<Integer> onContentPermissionRequest(
                    GeckoSession session, ContentPermission permission) {
                return GeckoResult.fromValue(
                        permission.permission == PERMISSION_AUTOPLAY_INAUDIBLE
                                || permission.permission == PERMISSION_AUTOPLAY_AUDIBLE
                                ? ContentPermission.VALUE_ALLOW
                                : ContentPermission.VALUE_DENY);
            }
            @Override public void onAndroidPermissionsRequest(GeckoSession session,
                    String[] permissions, Callback callback) {
                callback.reject();
            }
            @Override public void onMediaPermissionRequest(GeckoSession session,
                    String uri, MediaSource[] video, MediaSource[] audio,
                    MediaCallback callback) {
                callback.reject();
            }
        });
        session.setScrollDelegate(new GeckoSession.ScrollDelegate() {
            @Override public void onScrollChanged(GeckoSession session,
                    int x, int y) {
                // Only the shown session's scroll position is passed to the chrome.
                if (session == current()) chrome.refresh.pageScrollY = y;
            }
        });
        session.setMediaSessionDelegate(new MediaSession.Delegate() {
            // Media events from sessions in the background do not change keep-screen-on or
            // picture-in-picture.
            @Override public void onPlay(GeckoSession session, MediaSession media) {
                if (session != current()) return;
                mediaPlaying = true;
                mediaChanged();
            }
            @Override public void onPause(GeckoSession session, MediaSession media) {
                mediaStopped(session);
            }
            @Override public void onStop(GeckoSession session, MediaSession media) {
                mediaStopped(session);
            }
            @Override public void onDeactivated(GeckoSession session,
                    MediaSession media) {
                mediaStopped(session);
            }
            // Stores the video size only when entering fullscreen with metadata, otherwise zero;
            // when already fullscreen the orientation is chosen again from the new size.
            @Override public void onFullscreen(GeckoSession session, MediaSession media,
                    boolean enabled, MediaSession.ElementMetadata metadata) {
                if (session != current()) return;
                videoWidth = enabled && metadata != null ? metadata.width : 0;
                videoHeight = enabled && metadata != null ? metadata.height : 0;
                if (fullScreen) applyVideoOrientation();
                mediaChanged();
            }
        });
        session.setNavigationDelegate(new GeckoSession.NavigationDelegate() {
            @Override public void onCanGoBack(GeckoSession session, boolean allowed) {
                backAvailable.put(session, allowed);
                if (session == current()) updateBack();
            }
            // Top-level loads are allowed only for site pages, the blocker's own pages,
            // about:blank and the current error page. All others are denied; an ad redirect or a
            // user-gesture load triggered from a site page is also offered to another app if
            // safeExternal accepts it. Example: an ad click at 0 s followed by a redirect at 10 s
            // is an ad redirect, one at 16 s is not.
            @Override public GeckoResult<AllowOrDeny> onLoadRequest(
                    GeckoSession session, LoadRequest request) {
                if (NavigationPolicy.isAdClick(request.uri)) {
                    adClickTab = session;
                    adClickAt = SystemClock.elapsedRealtime();
                }
                if (NavigationPolicy.isSite(request.uri)
                        || isBlockerPage(request.uri)
                        || request.uri.equals("about:blank")
                        || request.uri.equals(errorPageUri)) {
                    return GeckoResult.fromValue(AllowOrDeny.ALLOW);
                }
                boolean adRedirect = request.isRedirect && session == adClickTab
                        && SystemClock.elapsedRealtime() - adClickAt < 15_000;
                if ((adRedirect || (request.hasUserGesture
                        && NavigationPolicy.isSite(request.triggerUri)))
                        && NavigationPolicy.safeExternal(request.uri)) {
                    confirmExternal(request.uri);
                }
                // The ad tab is closed only if another session remains; the close is posted so it
                // runs after this delegate call returns.
                if (adRedirect) {
                    adClickTab = null;
                    handler.post(() -> {
                        if (sessions.contains(session) && sessions.size() > 1)
                            closeSession(session);
                    });
                }
                return GeckoResult.fromValue(AllowOrDeny.DENY);
            }
            @Override public GeckoResult<AllowOrDeny> onSubframeLoadRequest(
                    GeckoSession session, LoadRequest request) {
                // Subframe blocking is left to uBO.
                return GeckoResult.fromValue(AllowOrDeny.ALLOW);
            }
            // Page popups open as new shown sessions only for site URLs below MAX_SESSIONS; a null
            // result refuses the popup.
            @Override public GeckoResult<GeckoSession> onNewSession(
                    GeckoSession session, String uri) {
                if (NavigationPolicy.isSite(uri)
                        && sessions.size() < MAX_SESSIONS) {
                    GeckoSession tab = newSession(false);
                    showSession(tab);
                    return GeckoResult.fromValue(tab);
                }
                return GeckoResult.fromValue(null);
            }
            @Override public void onLocationChange(GeckoSession session, String url,
                    List<GeckoSession.PermissionDelegate.ContentPermission> permissions,
                    Boolean canGoBack) {
                // The map is updated for every session so that switching sessions later reads the
                // right URL.
                sessionUrls.put(session, url);
                if (session == current()) {
                    // Follows the current site location so that onSaveInstanceState stores the
                    // page being viewed.
                    if (NavigationPolicy.isSite(url)) pendingUrl = url;
                    if (NavigationPolicy.isAppPage(url)) updater.check();
                }
            }
            // A failure is handled here only for a site URL whose error ErrorPage supports; those
            // get an error page URI and may start the network watch, while other failures return
            // null, so no custom page is supplied.
            @Override public GeckoResult<String> onLoadError(GeckoSession session,
                    String uri, WebRequestError error) {
                boolean ours = uri != null && NavigationPolicy.isSite(uri)
                        && ErrorPage.handles(error);
                if (session == current()) {
                    navigationFailed = true;
                    // Handled site failures get an error page; anything else
                    // shows the connection problem.
                    if (ours) chrome.pageStopped();
                    else chrome.connectionProblem();
                }
                if (!ours) return null;
                if (session == current()) {
                    failedUrl = uri;
                    if (ErrorPage.isConnectivity(error)) watchNetwork();
                }
                // Stored so that onLoadRequest allows the error page load that follows.
                errorPageUri = ErrorPage.uri(uri, error);
                return GeckoResult.fromValue(errorPageUri);
            }
        });
        session.setProgressDelegate(new GeckoSession.ProgressDelegate() {
            // The about:blank start from startBrowser is skipped so it does not dismiss the launch
            // screen.
            @Override public void onPageStart(GeckoSession session, String url) {
                if (session != current() || url.equals("about:blank")) return;
                navigationFailed = false;
                chrome.pageStarted();
            }
            @Override public void onPageStop(GeckoSession session, boolean success) {
                if (session != current()) return;
                // While the extensions are still being prepared, the launch screen stays up
                // whatever the outcome.
                if (initialPagePending || blockerBusy || blockerFailed) {
                    // Keep the launch screen while the extensions are prepared.
                } else if (success || navigationFailed) {
                    chrome.pageStopped();
                } else {
                    chrome.connectionProblem();
                }
                // A page that completes while the device is offline starts the network watch, so
                // it reloads once a validated network appears; a page loaded online ends any
                // watch.
                if (success && !navigationFailed) {
                    failedUrl = null;
                    loadedOffline = !online();
                    if (loadedOffline) watchNetwork();
                    else unwatchNetwork();
                }
            }
            @Override public void onProgressChange(GeckoSession session, int value) { }
        });
        session.setContentDelegate(new GeckoSession.ContentDelegate() {
            // Only the shown session's site page counts, and only while the blocker works;
            // reportFullyDrawn runs once per activity instance.
            @Override public void onFirstContentfulPaint(
                    GeckoSession renderedSession) {
                if (renderedSession != current()
                        || !NavigationPolicy.isSite(
                        sessionUrls.get(renderedSession))
                        || blockerFailed) return;
                chrome.painted();
                if (reportedDrawn) return;
                reportedDrawn = true;
                reportFullyDrawn();
                // Keep the initial update poll behind first painted content.
                handler.postDelayed(updater::checkIfDue, 4_000);
            }
            @Override public void onFullScreen(GeckoSession session, boolean enabled) {
                if (session == current()) setFullScreen(enabled);
            }
            @Override public void onExternalResponse(GeckoSession session,
                    WebResponse response) {
                // The body is never read here: closing it releases the connection.
                if (response.body != null) {
                    try {
                        response.body.close();
                    } catch (IOException ignored) {
                    }
                }
                // Responses Gecko does not display are offered to another app only when
                // safeExternal accepts the URI; otherwise a toast says the file cannot be opened.
                if (NavigationPolicy.safeExternal(response.uri))
                    confirmExternal(response.uri);
                else
                    Toast.makeText(MainActivity.this,
                            "ဒီဖိုင်ကို ဖွင့်၍မရပါ",
                            Toast.LENGTH_LONG).show();
            }
            @Override public void onCloseRequest(GeckoSession session) {
                closeSession(session);
            }
            // A crashed session is dropped from the stack and maps without close(); if it was
            // shown, fullscreen ends and a fresh home session replaces it, and a background crash
            // only removes it.
            @Override public void onCrash(GeckoSession session) {
                boolean selected = session == current();
                sessions.remove(session);
                backAvailable.remove(session);
                sessionUrls.remove(session);
                if (selected) {
                    setFullScreen(false);
                    GeckoSession replacement = newSession();
                    showSession(replacement);
                    replacement.loadUri(NavigationPolicy.HOME);
                    Toast.makeText(MainActivity.this,
                            "စာမျက်နှာကို ပြန်ဖွင့်နေသည်",
                            Toast.LENGTH_LONG).show();
                }
            }
        });
        // The per-session tab delegate is registered only when the blocker is already known when
        // the session is created.
        if (blocker != null) {
            session.getWebExtensionController().setTabDelegate(
                    blocker, new WebExtension.SessionTabDelegate() {
                @Override public GeckoResult<AllowOrDeny> onCloseTab(
                        WebExtension source, GeckoSession target) {
                    closeSession(target);
                    return GeckoResult.fromValue(AllowOrDeny.ALLOW);
                }
                @Override public GeckoResult<AllowOrDeny> onUpdateTab(
                        WebExtension source, GeckoSession target,
                        WebExtension.UpdateTabDetails details) {
                    // Tab updates are allowed when they set no URL or point at a site or blocker
                    // page; an allowed update that activates the tab also shows it.
                    boolean allowed = details.url == null
                            || NavigationPolicy.isSite(details.url)
                            || isBlockerPage(details.url);
                    if (allowed && Boolean.TRUE.equals(details.active))
                        showSession(target);
                    return GeckoResult.fromValue(allowed
                            ? AllowOrDeny.ALLOW : AllowOrDeny.DENY);
                }
            });
        }
        // Open sessions are attached to the shared runtime here; unopened ones are opened by Gecko
        // after being returned.
        if (open) session.open(runtime);
        session.setActive(false);
        return session;
    }

    /**
     * Deactivates the previous session, moves this one to the top and attaches it to the view; it
     * becomes active only while the activity is in the foreground, and media and scroll state
     * start over for it.
     */
    private void showSession(GeckoSession session) {
        GeckoSession previous = current();
        if (previous != null) previous.setActive(false);
        // Remove followed by add moves a session already in the list to the end without
        // duplicating it.
        sessions.remove(session);
        sessions.add(session);
        // The view's current session is released before another is set on it.
        browser.releaseSession();
        browser.setSession(session);
        session.setActive(foreground);
        runtime.getWebExtensionController().setTabActive(session, true);
        mediaPlaying = false;
        chrome.refresh.pageScrollY = 0;
        updateBack();
        mediaChanged();
    }

    /**
     * Example: with sessions A, B and C and C shown, closing C shows B; closing the only session
     * replaces it with a new home session, so one session stays open.
     */
    private void closeSession(GeckoSession session) {
        boolean selected = session == current();
        sessions.remove(session);
        backAvailable.remove(session);
        sessionUrls.remove(session);
        // A shown session is detached from the view before it is closed.
        if (selected) browser.releaseSession();
        session.close();
        if (selected) {
            chrome.pageStopped();
            setFullScreen(false);
            if (sessions.isEmpty()) {
                GeckoSession replacement = newSession();
                showSession(replacement);
                replacement.loadUri(NavigationPolicy.HOME);
            } else {
                // Re-attaches the new top of the stack to the view and activates it.
                showSession(current());
            }
        }
        updateBack();
    }

    private void home() {
        navigateTo(NavigationPolicy.HOME);
    }

    /**
     * pendingUrl is stored first, so a link that arrives during startup or a blocker failure is
     * loaded once the extensions are ready or retried; otherwise fullscreen ends and only the
     * oldest session is kept for the load.
     */
    private void navigateTo(String url) {
        pendingUrl = url;
        if (current() == null || initialPagePending || blockerBusy
                || blockerFailed) return;
        // Leave fullscreen and close extra tabs before loading.
        setFullScreen(false);
        while (sessions.size() > 1) closeSession(current());
        current().loadUri(url);
    }

    /**
     * Back steps in order: no session finishes, fullscreen exits, history goes back, an extra
     * session closes, and the last session finishes the activity.
     */
    private void back() {
        GeckoSession session = current();
        if (session == null) finish();
        else if (fullScreen) session.exitFullScreen();
        else if (Boolean.TRUE.equals(backAvailable.get(session))) session.goBack();
        else if (sessions.size() > 1) closeSession(session);
        else finish();
    }

    /**
     * Fullscreen hides the system bars, which a swipe shows briefly, and on API 28 and later lays
     * the window into the display cutout; leaving restores both, forgets the video size and
     * returns orientation to the user's choice.
     */
    private void setFullScreen(boolean enabled) {
        fullScreen = enabled;
        chrome.fullscreen(enabled);
        WindowInsetsControllerCompat controller =
                WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
        controller.setSystemBarsBehavior(
                WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        if (enabled) controller.hide(WindowInsetsCompat.Type.systemBars());
        else controller.show(WindowInsetsCompat.Type.systemBars());
        if (Build.VERSION.SDK_INT >= 28) {
            WindowManager.LayoutParams attributes = getWindow().getAttributes();
            attributes.layoutInDisplayCutoutMode = enabled
                    ? WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
                    : WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT;
            getWindow().setAttributes(attributes);
        }
        if (enabled) applyVideoOrientation();
        else {
            videoWidth = 0;
            videoHeight = 0;
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
        }
        updateBack();
        mediaChanged();
    }

    /**
     * Portrait is chosen only for a known video strictly taller than wide. Example: 1080x1920
     * gives sensor portrait, while 1920x1080, a square video or an unknown size of zero gives
     * sensor landscape.
     */
    private void applyVideoOrientation() {
        setRequestedOrientation(videoHeight > 0 && videoHeight > videoWidth
                ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
                : ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
    }

    private void mediaStopped(GeckoSession session) {
        if (session != current()) return;
        mediaPlaying = false;
        mediaChanged();
    }

    /**
     * True when the current session is on a site page whose path starts with /t/.
     */
    private boolean onFilmPage() {
        String url = sessionUrls.get(current());
        return url != null && NavigationPolicy.isSite(url)
                && Uri.parse(url).getPath() != null
                && Uri.parse(url).getPath().startsWith("/t/");
    }

    /**
     * The screen stays on only while media plays in fullscreen or on such a page. The
     * picture-in-picture params are refreshed on every change, with auto-enter on only while
     * fullscreen media plays.
     */
    private void mediaChanged() {
        if (mediaPlaying && (fullScreen || onFilmPage()))
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (pictureInPictureSupported()) {
            try {
                setPictureInPictureParams(pictureInPictureParams(
                        fullScreen && mediaPlaying));
            } catch (IllegalStateException ignored) {
                // The params are set again on the next media change.
            }
        }
    }

    /**
     * Checked before each picture-in-picture call, since devices without the feature cannot take
     * the params.
     */
    private boolean pictureInPictureSupported() {
        return getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_PICTURE_IN_PICTURE);
    }

    private PictureInPictureParams pictureInPictureParams(
            boolean autoEnter) {
        // For example, 1920x1080 gives 1.777…, sent as Rational(1778, 1000). Android accepts PiP
        // ratios only between 1:2.39 and 2.39:1, so 3000x1000 is clamped to 2.39. The thousandths
        // are rounded up, so that 1:2.39 (0.41841) is sent as 0.419, not below the bound.
        double ratio = videoWidth > 0 && videoHeight > 0
                ? videoWidth / (double) videoHeight : 16d / 9d;
        ratio = Math.max(1d / 2.39d, Math.min(2.39d, ratio));
        PictureInPictureParams.Builder builder =
                new PictureInPictureParams.Builder()
                .setAspectRatio(new Rational((int) Math.ceil(ratio * 1000), 1000));
        // The browser view's visible bounds, when it has any, serve as the source rectangle for
        // the transition.
        Rect source = new Rect();
        if (chrome.browser.getGlobalVisibleRect(source))
            builder.setSourceRectHint(source);
        // Auto-enter and seamless resize exist only on API 31 and later; older releases rely on
        // onUserLeaveHint.
        if (Build.VERSION.SDK_INT >= 31) {
            builder.setAutoEnterEnabled(autoEnter);
            builder.setSeamlessResizeEnabled(true);
        }
        return builder.build();
    }

    @Override protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        // API 31+ enters automatically with the setAutoEnterEnabled params kept
        // current above. Older releases must request PiP here.
        if (Build.VERSION.SDK_INT < 31 && fullScreen && mediaPlaying
                && pictureInPictureSupported()) {
            try {
                enterPictureInPictureMode(pictureInPictureParams(false));
            } catch (IllegalStateException ignored) {
            }
        }
    }

    /**
     * The flag lets onStop tell that the window was in picture-in-picture when it stopped.
     */
    @Override public void onPictureInPictureModeChanged(
            boolean active, Configuration newConfig) {
        super.onPictureInPictureModeChanged(active, newConfig);
        inPictureInPicture = active;
        chrome.pictureInPicture(active);
    }

    /**
     * The item index selects the action: 0 goes home, 1 opens the protection dialog, 2 opens the
     * about dialog.
     */
    private void menu() {
        new AlertDialog.Builder(this)
                .setItems(new String[]{"ပင်မစာမျက်နှာ", "ကြော်ငြာကာကွယ်မှု", "အကြောင်း"},
                        (d, which) -> {
                            if (which == 0) home();
                            else if (which == 1) protectionDialog();
                            else about();
                        })
                .show();
    }

    /** Let the user diagnose and explicitly change the one core protection. */
    private void protectionDialog() {
        if (blocker == null || blockerBusy || initialPagePending || reloadAfterReady) {
            Toast.makeText(this,
                    "ကြော်ငြာကာကွယ်မှု ပြင်ဆင်နေသည်",
                    Toast.LENGTH_SHORT).show();
            return;
        }
        // The current state is captured so the buttons act on the state the dialog shows.
        boolean enabled = protectionEnabled;
        new AlertDialog.Builder(this)
                .setTitle("ကြော်ငြာကာကွယ်မှု")
                .setMessage(enabled
                        ? "ကြော်ငြာနှင့် popup များကို ကာကွယ်ထားပါသည်။ Player မဖွင့်ရပါက "
                                + "အခြား Server ကို အရင်စမ်းပါ။"
                        : "ကြော်ငြာကာကွယ်မှု ပိတ်ထားပါသည်။ ပြင်ပစာမျက်နှာ ဖွင့်ခြင်းကို "
                                + "ဆက်လက်စစ်ဆေးထားပါသည်။")
                .setPositiveButton(enabled
                                ? "\u101a\u102c\u101a\u102e\u1015\u102d\u1010\u103a\u1019\u100a\u103a"
                                : "ပြန်ဖွင့်မည်",
                        (d, w) -> applyProtection(!enabled, false))
                .setNeutralButton("Filter ဆက်တင်", (d, w) -> {
                    if (blocker.metaData.optionsPageUrl == null) {
                        Toast.makeText(this,
                                "\u1000\u102c\u1000\u103d\u101a\u103a\u1019\u103e\u102f \u1015\u103c\u1014\u103a\u1016\u103d\u1004\u1037\u103a\u1015\u103c\u102e\u1038 \u1006\u1000\u103a\u1010\u1004\u103a\u101e\u102d\u102f\u1037 \u101d\u1004\u103a\u1015\u102b",
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    for (GeckoSession session : sessions) {
                        if (isBlockerPage(sessionUrls.get(session))) {
                            showSession(session);
                            return;
                        }
                    }
                    if (sessions.size() >= MAX_SESSIONS) closeSession(current());
                    GeckoSession options = newSession();
                    showSession(options);
                    options.loadUri(blocker.metaData.optionsPageUrl);
                })
                .setNegativeButton("ပိတ်မည်", null).show();
    }

    /**
     * Shows the build's version name and the notices for the bundled engine and blocker.
     */
    private void about() {
        new AlertDialog.Builder(this)
                .setTitle("ZentaNex " + BuildConfig.VERSION_NAME)
                .setMessage("GeckoView · Mozilla\nuBlock Origin 1.75.0 · Raymond Hill & contributors"
                        + "\n\nGPL-3.0 · Source နှင့် license များကို APK နှင့်အတူ ဖြန့်ချိပါသည်။")
                .setPositiveButton("ပိတ်မည်", null)
                .show();
    }

    /**
     * Only one prompt exists at a time; the flag is cleared when the dialog is dismissed. The host
     * is shown when the URI has one, and the whole URI otherwise.
     */
    private void confirmExternal(String uri) {
        if (externalPrompt || !NavigationPolicy.safeExternal(uri)) return;
        externalPrompt = true;
        new AlertDialog.Builder(this)
                .setTitle("ပြင်ပ App ဖြင့် ဖွင့်မလား?")
                .setMessage(Uri.parse(uri).getHost() == null
                        ? uri : Uri.parse(uri).getHost())
                .setPositiveButton("ဖွင့်မည်", (d, w) -> {
                    try {
                        // Let the user pick an app other than this one.
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri))
                                .addCategory(Intent.CATEGORY_BROWSABLE);
                        // The chooser excludes this activity, so the link cannot come back into
                        // this browser.
                        Intent chooser = Intent.createChooser(
                                intent, "ဖွင့်မည့် App ရွေးပါ");
                        chooser.putExtra(Intent.EXTRA_EXCLUDE_COMPONENTS,
                                new ComponentName[]{ getComponentName() });
                        startActivity(chooser);
                    } catch (ActivityNotFoundException error) {
                        Toast.makeText(this,
                                "ဖွင့်နိုင်သည့် App မရှိပါ",
                                Toast.LENGTH_LONG).show();
                    }
                })
                .setNegativeButton("မဖွင့်ပါ", null)
                .setOnDismissListener(d -> externalPrompt = false)
                .show();
    }

    /**
     * setIntent keeps getIntent in step with the latest intent; intents without data are ignored,
     * and a data URI goes through navigateTo.
     */
    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        // Install outcomes are handed to the updater.
        if (Updater.ACTION_STATUS.equals(intent.getAction())) {
            updater.onStatus(intent);
            return;
        }
        if (intent.getData() == null) return;
        navigateTo(NavigationPolicy.deepLink(intent.getDataString()));
    }

    @Override protected void onSaveInstanceState(Bundle saved) {
        // Read back in onCreate through NavigationPolicy.deepLink when the activity is recreated
        // without a data intent.
        saved.putString("siteUrl", pendingUrl);
        super.onSaveInstanceState(saved);
    }

    /**
     * In picture-in-picture the session stays active so playback continues in the small window.
     */
    @Override protected void onPause() {
        foreground = false;
        if (current() != null && !isInPictureInPictureMode())
            current().setActive(false);
        super.onPause();
    }

    /**
     * Stopping always deactivates the session; a stop during picture-in-picture also clears that
     * state and exits fullscreen.
     */
    @Override protected void onStop() {
        super.onStop();
        if (current() == null) return;
        current().setActive(false);
        /* Leaving while in picture-in-picture also ends it here. */
        if (inPictureInPicture) {
            inPictureInPicture = false;
            chrome.pictureInPicture(false);
            if (fullScreen) {
                current().exitFullScreen();
            }
        }
    }

    /**
     * foreground is false from onPause until onResume, so after a stop this leaves activation to
     * onResume.
     */
    @Override protected void onStart() {
        super.onStart();
        if (current() != null && foreground) current().setActive(true);
    }

    /**
     * The updater is told of each resume after the session is reactivated.
     */
    @Override protected void onResume() {
        super.onResume();
        foreground = true;
        if (current() != null) current().setActive(true);
        updater.onResumed();
    }

    @Override protected void onDestroy() {
        // All pending work (the ready timeout, the first update poll) and the network callback are
        // stopped before the updater and sessions close, so none touches them closed.
        handler.removeCallbacksAndMessages(null);
        unwatchNetwork();
        updater.destroy();
        chrome.destroy();
        browser.releaseSession();
        for (GeckoSession session : sessions) session.close();
        sessions.clear();
        backAvailable.clear();
        sessionUrls.clear();
        // Removing both extension delegates keeps later extension callbacks from reaching this
        // activity.
        if (blocker != null) {
            blocker.setTabDelegate(null);
            blocker.setMessageDelegate(null, "bnt_blocker");
        }
        super.onDestroy();
    }
    /**
     * Shows updater events in the update card.
     */
    private final class UpdateUi implements Updater.Listener {
        /**
         * The size line is prefixed with a resume note when a partial download continues, and gets
         * a mobile-data note on a metered connection; the buttons accept or postpone.
         */
        @Override
        public void offered(UpdatePolicy.Release release,
                UpdatePolicy.Build build, boolean meteredConnection,
                boolean resuming) {
            String size = (resuming ? "\u101a\u1030\u101c\u1000\u103a\u1005 \u1016\u102d\u102f\u1004\u103a\u1000\u102d\u102f \u1006\u1000\u103a\u101a\u1030\u1015\u102b\u1019\u100a\u103a \u00b7 " : "")
                    + UpdatePolicy.describeSize(build.bytes);
            if (meteredConnection) size += " · mobile data ဖြင့် ယူပါမည်";
            chrome.updateCard("ZentaNex " + release.version + " ရပါပြီ",
                    size, -1, "Update လုပ်မည်", updater::accept,
                    "နောက်မှ", updater::later);
        }

        /**
         * UpdatePolicy.percent computes the percentage from received and total bytes; it sets the
         * title and the progress value, and the only action cancels.
         */
        @Override
        public void progress(long bytes, long total) {
            int percent = UpdatePolicy.percent(bytes, total);
            chrome.updateCard("Update ယူနေသည်… " + percent + "%",
                    UpdatePolicy.describeSize(bytes) + " / "
                            + UpdatePolicy.describeSize(total),
                    percent, null, null, "ရပ်မည်", updater::cancel);
        }

        @Override
        public void verifying() {
            chrome.updateCard("ဖိုင်ကို စစ်ဆေးနေသည်…", null,
                    -2, null, null, null, null);
        }

        @Override
        public void installing() {
            chrome.updateCard("တပ်ဆင်နေသည်…",
                    "Android က “Update this app?” မေးလျှင် Update ကို နှိပ်ပါ။ "
                            + "ပြီးလျှင် app ပြန်ဖွင့်ပါ။",
                    -2, null, null, null, null);
        }

        @Override
        public void needsInstallPermission() {
            chrome.updateCard("တပ်ဆင်ခွင့် လိုအပ်သည်",
                    "Settings တွင် ZentaNex အတွက် “Install unknown apps” "
                            + "ကို ဖွင့်ပြီး app သို့ ပြန်လာပါ။ တစ်ကြိမ်သာ လိုပါသည်။",
                    -1, "Settings ဖွင့်မည်", updater::openInstallSettings,
                    "နောက်မှ", updater::later);
        }

        /**
         * Each failure kind gets its own message, the default one including Android's installer
         * message when present; the retry action appears only for retryable failures and calls
         * accept again.
         */
        @Override
        public void failed(Updater.Failure kind, String androidMessage,
                boolean retryable) {
            String title = "Update မရပါ";
            String message;
            switch (kind) {
                case NETWORK:
                    message = "ချိတ်ဆက်မရပါ။ Internet ကို စစ်ပြီး ပြန်စမ်းပါ။";
                    break;
                case INCOMPLETE:
                    message = "ယူလက်စ ပြတ်သွားသည်။ ပြန်စမ်းလျှင် ရပ်ခဲ့သည့်နေရာမှ ဆက်ယူပါမည်။";
                    break;
                case DAMAGED:
                    message = "ယူလာသော ဖိုင် မှားယွင်းနေသည်။ ပြန်စမ်းလျှင် အစမှ ယူပါမည်။";
                    break;
                case SIGNATURE:
                    message = "ဖိုင်၏ လက်မှတ်သည် ဒီ app နှင့် မကိုက်ပါ။ nimbus.example/app မှ ကိုယ်တိုင် တင်ပါ။";
                    break;
                case ABORTED:
                    title = "Update ကို ရပ်လိုက်သည်";
                    message = "ဆက်လုပ်လိုလျှင် ပြန်စမ်းမည် ကို နှိပ်ပါ — ဖိုင် ပြန်ယူစရာ မလိုပါ။";
                    break;
                default:
                    message = androidMessage == null
                            ? "Android က တပ်ဆင်၍ မရပါ။"
                            : "Android က တပ်ဆင်၍ မရပါ: " + androidMessage;
                    break;
            }
            chrome.updateCard(title, message, -1,
                    retryable ? "ပြန်စမ်းမည်" : null, updater::accept,
                    "ပိတ်မည်", updater::dismiss);
        }

        /**
         * Removes the update card from the chrome.
         */
        @Override
        public void hidden() {
            chrome.hideUpdate();
        }
    }

}
