/*
 * Runs the whole activity through App.browsing, then plays the engine's part by calling the
 * session's delegates directly and checking the decisions and UI that follow. Each test starts
 * from one shown session, page, whose navigation delegate is captured at the start. request wraps
 * onLoadRequest, and value unwraps results synchronously. offline and networkReturns change the
 * shadow ConnectivityManager and fire its registered callbacks, so paths that retry on reconnect
 * can be followed. Timed behaviour, such as the ad redirect window and the loading delays, is
 * advanced with later.
 */
package com.zentanex.app;

import static com.zentanex.app.App.idle;
import static com.zentanex.app.App.later;
import static com.zentanex.app.App.value;
import static com.zentanex.app.NavigationPolicy.HOME;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.util.Rational;
import android.view.View;
import android.view.WindowManager;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mozilla.geckoview.AllowOrDeny;
import org.mozilla.geckoview.GeckoSession;
import org.mozilla.geckoview.GeckoSession.NavigationDelegate.LoadRequest;
import org.mozilla.geckoview.GeckoSession.PermissionDelegate;
import org.mozilla.geckoview.GeckoSession.PermissionDelegate.ContentPermission;
import org.mozilla.geckoview.MediaSession;
import org.mozilla.geckoview.WebExtension;
import org.mozilla.geckoview.WebRequestError;
import org.mozilla.geckoview.WebResponse;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** Jobs 3 to 13 and 20: the site in the browser, its tabs, errors, loading, gestures and media. */
@RunWith(RobolectricTestRunner.class)
public class BrowsingTest {
    private final App app = App.browsing();
    private final GeckoSession page = app.session();
    /**
     * Captured before any App.loads wrapper is installed, so calls through this field are not
     * recorded. request reads the delegate fresh each time and so goes through a wrapper.
     */
    private final GeckoSession.NavigationDelegate navigation = page.getNavigationDelegate();

    private AllowOrDeny request(GeckoSession session, String uri, String trigger, boolean redirect,
            boolean gesture) {
        return value(session.getNavigationDelegate().onLoadRequest(session,
                new LoadRequest(uri, trigger, redirect, gesture)));
    }

    private void offline() {
        ConnectivityManager manager = app.activity().getSystemService(ConnectivityManager.class);
        // Empty NetworkCapabilities make the active network report no capabilities, which the app
        // treats as being offline.
        shadowOf(manager).setNetworkCapabilities(manager.getActiveNetwork(), ShadowNetworkCapabilities.newInstance());
    }

    private void networkReturns() {
        ConnectivityManager manager = app.activity().getSystemService(ConnectivityManager.class);
        // Calls onAvailable on every registered callback, as the system does when a network comes
        // back, then idles so that any reload posted by the app runs.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(manager).getNetworkCallbacks()) {
            callback.onAvailable(manager.getActiveNetwork());
        }
        idle();
    }

    @Test
    public void siteLoadsInPlaceAndTappedLinksAskForAnotherApp() {
        // A site page loads in place. A foreign URL requested without a user gesture is denied
        // without a dialog.
        assertEquals(AllowOrDeny.ALLOW, request(page, "https://www.nimbus.example/t/1", HOME, false, false));
        assertEquals(AllowOrDeny.DENY, request(page, "https://ads.example/x", HOME, false, false));
        assertFalse(app.dialog().isShowing());
        // With a gesture, the external link is still denied in the engine, but a confirm dialog
        // offers it to another app.
        assertEquals(AllowOrDeny.DENY, request(page, "tg://resolve?domain=nimbus", HOME, false, true));
        assertTrue(app.dialog().isShowing());
        app.click(AlertDialog.BUTTON_POSITIVE);
        // The chooser wraps an intent carrying the link and excludes the app's own component, so
        // the link cannot open back into the app.
        Intent chooser = shadowOf(app.activity()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Uri.parse("tg://resolve?domain=nimbus"),
                chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getData());
        assertArrayEquals(new Object[]{app.activity().getComponentName()},
                chooser.getParcelableArrayExtra(Intent.EXTRA_EXCLUDE_COMPONENTS));
    }

    @Test
    public void adRedirectAsksForAnotherAppAndClosesTheAdTab() {
        String click = HOME + "api/ads/click?id=3";
        GeckoSession tab = value(navigation.onNewSession(page, click));
        assertEquals(AllowOrDeny.ALLOW, request(tab, click, HOME, false, true));
        // Fifteen seconds after the click, the redirect falls outside the ad window: it is denied
        // without a dialog and the ad tab stays open, leaving two sessions.
        later(15_000);
        assertEquals(AllowOrDeny.DENY, request(tab, "https://shop.example/deal", click, true, false));
        assertFalse(app.dialog().isShowing());
        assertEquals(2, app.sessions());

        // A fresh click followed at once by the redirect opens the dialog and closes the ad tab,
        // so page is shown again.
        assertEquals(AllowOrDeny.ALLOW, request(tab, click, HOME, false, true));
        assertEquals(AllowOrDeny.DENY, request(tab, "https://shop.example/deal", click, true, false));
        assertTrue(app.dialog().isShowing());
        assertEquals(1, app.sessions());
        assertSame(page, app.session());
    }

    @Test
    public void newWindowsAndBlockerTabsStayWithinThreeSessions() {
        WebExtension blocker = app.blocker();
        WebExtension.TabDelegate tabs = blocker.getTabDelegate();
        // A blocker request for a site page gets no tab, while its options page gets a session of
        // its own.
        assertNull(value(tabs.onNewTab(blocker, new WebExtension.CreateTabDetails(HOME))));
        GeckoSession options = value(tabs.onNewTab(blocker, new WebExtension.CreateTabDetails(blocker.metaData.optionsPageUrl)));
        // A foreign window is refused and a site window is allowed. The next one is refused
        // because three sessions already exist.
        assertNull(value(navigation.onNewSession(page, "https://other.example/")));
        assertNotNull(value(navigation.onNewSession(page, HOME + "a")));
        assertNull(value(navigation.onNewSession(page, HOME + "b")));
        assertEquals(3, app.sessions());
        // Closing the options tab through its tab delegate brings the count back to two.
        value(options.getWebExtensionController().getTabDelegate(blocker).onCloseTab(blocker, options));
        assertEquals(2, app.sessions());
    }

    @Test
    public void siteFailureShowsTheErrorPageAndRetriesWhenTheNetworkReturns() {
        offline();
        List<String> loads = App.loads(page);
        // While offline, a network error on a site page is replaced by an ErrorPage data URI. Code
        // 35 is used with the network category.
        String errorPage = value(navigation.onLoadError(page, HOME + "t/9",
                new WebRequestError(35, WebRequestError.ERROR_CATEGORY_NETWORK)));
        assertTrue(errorPage.startsWith("data:text/html;charset=utf-8;base64,"));
        // The error page is allowed to load, with the failed URL as its trigger.
        assertEquals(AllowOrDeny.ALLOW, request(page, errorPage, HOME + "t/9", false, false));
        networkReturns();
        // When the network returns, the failed URL is loaded again, so the error page comes first
        // and the original URL second.
        assertEquals(List.of(errorPage, HOME + "t/9"), loads);

        // For a URL outside the site, the delegate returns null, which leaves the error to the
        // engine, and the chrome shows the loading card with its retry button.
        assertNull(value(navigation.onLoadError(page, "https://cdn.example/x",
                new WebRequestError(1, WebRequestError.ERROR_CATEGORY_UNKNOWN))));
        assertEquals(View.VISIBLE, app.chrome().loadingCard.getVisibility());
        assertEquals(View.VISIBLE, app.chrome().loadingRetry.getVisibility());
    }

    @Test
    public void pageLoadedOfflineReloadsWhenTheNetworkReturns() {
        offline();
        List<String> loads = App.loads(page);
        // A load made while offline is repeated once the network returns, even with no error
        // reported, so the same URL appears twice.
        page.loadUri(HOME + "t/2");
        idle();
        networkReturns();
        assertEquals(List.of(HOME + "t/2", HOME + "t/2"), loads);
    }

    @Test
    public void loadingShowsTheEdgeThenTheCardThenTheSlowNotice() {
        AppChrome chrome = app.chrome();
        // A start on about:blank does not show the progress edge, but a site page does.
        page.getProgressDelegate().onPageStart(page, "about:blank");
        assertEquals(View.GONE, chrome.progress.getVisibility());
        page.getProgressDelegate().onPageStart(page, HOME + "t/3");
        assertEquals(View.VISIBLE, chrome.progress.getVisibility());
        assertEquals(View.GONE, chrome.loadingCard.getVisibility());
        // The card appears 350 ms after the start, and after 10 more seconds the label changes and
        // retry shows. The first contentful paint then clears both.
        later(350);
        assertEquals(View.VISIBLE, chrome.loadingCard.getVisibility());
        assertEquals(View.GONE, chrome.loadingRetry.getVisibility());
        later(10_000);
        assertEquals("အချိန်အနည်းငယ် ကြာနေသည်…", chrome.loadingLabel.getText().toString());
        assertEquals(View.VISIBLE, chrome.loadingRetry.getVisibility());
        page.getContentDelegate().onFirstContentfulPaint(page);
        assertEquals(View.GONE, chrome.progress.getVisibility());
        assertEquals(View.GONE, chrome.loadingCard.getVisibility());
    }

    @Test
    public void pullToRefreshReloadsThePage() {
        // Records the page's scroll offset, 40, on the refresh layout.
        page.getScrollDelegate().onScrollChanged(page, 0, 40);
        assertEquals(40, app.chrome().refresh.pageScrollY);
        List<String> loads = App.loads(page);
        // Calls the SwipeRefreshLayout's private listener as a pull would. The reload shows up as
        // a load of HOME, the page that browsing opened.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(app.chrome().refresh, "mListener").onRefresh();
        idle();
        assertEquals(List.of(HOME), loads);
    }

    @Test
    public void backLeavesFullscreenThenGoesBackThenClosesTheTabThenFinishes() {
        List<String> loads = App.loads(page);
        // Back in fullscreen only leaves fullscreen and requests no load. The test reports the
        // exit itself.
        page.getContentDelegate().onFullScreen(page, true);
        app.back();
        page.getContentDelegate().onFullScreen(page, false);
        assertTrue(loads.isEmpty());
        page.getNavigationDelegate().onCanGoBack(page, true);
        // With history, back goes back, which is recorded here as a load of about:blank.
        app.back();
        assertEquals(List.of("about:blank"), loads);
        page.getNavigationDelegate().onCanGoBack(page, false);
        value(navigation.onNewSession(page, HOME + "x"));
        // With no history and a second tab, back closes that tab and shows page again. A further
        // back finishes the activity.
        app.back();
        assertSame(page, app.session());
        assertFalse(app.activity().isFinishing());
        app.back();
        assertTrue(app.activity().isFinishing());
    }

    @Test
    public void fullscreenVideoTurnsTheScreenKeepsItOnAndSetsPictureInPicture() {
        shadowOf(app.activity().getPackageManager()).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true);
        MediaSession.Delegate media = page.getMediaSessionDelegate();
        media.onPlay(page, null);
        page.getContentDelegate().onFullScreen(page, true);
        // A 1080×1920 video in fullscreen asks for sensor portrait, keeps the screen on and hides
        // the menu.
        media.onFullscreen(page, null, true, new MediaSession.ElementMetadata(1080, 1920));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, app.activity().getRequestedOrientation());
        assertTrue((app.activity().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertEquals(View.GONE, app.chrome().menuButton.getVisibility());
        // A 3000×1000 video, ratio 3, turns to landscape, and its picture-in-picture ratio is cut
        // down to 2.39, given as 2390/1000.
        media.onFullscreen(page, null, true, new MediaSession.ElementMetadata(3000, 1000));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, app.activity().getRequestedOrientation());
        android.app.PictureInPictureParams params = ReflectionHelpers.callInstanceMethod(app.activity(),
                "pictureInPictureParams", ClassParameter.from(boolean.class, true));
        assertEquals(new Rational(2390, 1000), params.getAspectRatio());
        // A 1000×3000 video, ratio 1/3, is raised to at least 1/2.39.
        media.onFullscreen(page, null, true, new MediaSession.ElementMetadata(1000, 3000));
        params = ReflectionHelpers.callInstanceMethod(app.activity(),
                "pictureInPictureParams", ClassParameter.from(boolean.class, true));
        assertTrue(params.getAspectRatio().floatValue() >= 1 / 2.39f); // Android refuses a taller ratio

        app.activity().onPictureInPictureModeChanged(true, new Configuration());
        // Pausing and stopping while in picture-in-picture clears inPictureInPicture. Pausing the
        // media then clears keep-screen-on.
        app.controller.pause().stop();
        assertFalse(ReflectionHelpers.<Boolean>getField(app.activity(), "inPictureInPicture"));
        media.onPause(page, null);
        assertEquals(0, app.activity().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Test
    public void deepLinksAndSavedStateOpenSitePagesOnly() {
        page.loadUri(HOME + "t/4");
        idle();
        // After recreate, the saved state brings the shown session back on the same site page.
        app.controller.recreate();
        idle();
        assertEquals(HOME + "t/4", app.url());

        GeckoSession shown = app.session();
        value(shown.getNavigationDelegate().onNewSession(shown, HOME + "x"));
        // A VIEW intent for a foreign host closes the extra tab and opens HOME instead.
        app.controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://evil.example/t/1")));
        idle();
        assertEquals(1, app.sessions());
        assertEquals(HOME, app.url());
        // A deep link to a site page loads that page.
        app.controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(HOME + "t/8")));
        idle();
        assertEquals(HOME + "t/8", app.url());
    }

    @Test
    public void onlyAutoplayIsAllowed() {
        PermissionDelegate permissions = page.getPermissionDelegate();
        // Both autoplay kinds are allowed and any other content permission is denied. Android and
        // media requests are rejected through their callbacks.
        assertEquals(ContentPermission.VALUE_ALLOW, (int) value(permissions.onContentPermissionRequest(page,
                new ContentPermission(PermissionDelegate.PERMISSION_AUTOPLAY_AUDIBLE))));
        assertEquals(ContentPermission.VALUE_ALLOW, (int) value(permissions.onContentPermissionRequest(page,
                new ContentPermission(PermissionDelegate.PERMISSION_AUTOPLAY_INAUDIBLE))));
        assertEquals(ContentPermission.VALUE_DENY, (int) value(permissions.onContentPermissionRequest(page,
                new ContentPermission(0))));
        boolean[] rejected = new boolean[2];
        permissions.onAndroidPermissionsRequest(page, new String[]{"android.permission.CAMERA"}, () -> rejected[0] = true);
        permissions.onMediaPermissionRequest(page, HOME, null, null, () -> rejected[1] = true);
        assertArrayEquals(new boolean[]{true, true}, rejected);
    }

    @Test
    public void downloadsOpenInAnotherAppWhenSafe() {
        // A javascript download is refused with a toast and no dialog. An https file opens a
        // dialog whose message is the host.
        page.getContentDelegate().onExternalResponse(page, new WebResponse("javascript:alert(1)"));
        assertEquals("ဒီဖိုင်ကို ဖွင့်၍မရပါ", ShadowToast.getTextOfLatestToast());
        assertFalse(app.dialog().isShowing());
        page.getContentDelegate().onExternalResponse(page, new WebResponse("https://files.example/a.zip"));
        assertTrue(app.dialog().isShowing());
        assertEquals("files.example", shadowOf(app.dialog()).getMessage().toString());
    }

    @Test
    public void crashOfTheShownSessionOpensHomeInANewOne() {
        GeckoSession tab = value(navigation.onNewSession(page, HOME + "x"));
        // A crash in page, which is not shown, drops that session and leaves the tab shown.
        page.getContentDelegate().onCrash(page);
        assertSame(tab, app.session());
        assertEquals(1, app.sessions());

        // A crash in the shown session replaces it with a new session on HOME and shows a toast.
        tab.getContentDelegate().onCrash(tab);
        idle();
        assertNotSame(tab, app.session());
        assertEquals(HOME, app.url());
        assertEquals("စာမျက်နှာကို ပြန်ဖွင့်နေသည်", ShadowToast.getTextOfLatestToast());
    }
}
