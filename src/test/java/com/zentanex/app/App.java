/*
 * Drives MainActivity under Robolectric for the other tests. Each App builds and sets up the
 * activity, and every helper that triggers UI or engine work then drains the main looper, so
 * posted tasks have run before a test asserts. Private activity state such as chrome, sessions and
 * sessionUrls is read by reflection, and engine results are unwrapped synchronously through value.
 * A static initializer sends https connections to a local server that each test picks, so feed
 * code runs without a network. The usual order is browsing(), which presses the first dialog's
 * positive button and then reports the blocker ready, before a test works with session() or
 * chrome().
 */
package com.zentanex.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.mozilla.geckoview.GeckoResult;
import org.mozilla.geckoview.GeckoSession;
import org.mozilla.geckoview.WebExtension;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/** Test helper: MainActivity as Robolectric starts it, with the engine's events fired through the stand-in. */
final class App {
    static {
        // https://app-feed.example/ goes to the local server whose port a test sets in feed.port.
        try {
            // A URL stream handler factory can be installed only once per JVM. It returns null for
            // every protocol but https, which leaves the default handlers in place for those
            // protocols.
            URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
                @Override protected URLConnection openConnection(URL url) throws IOException {
                    String port = System.getProperty("feed.port");
                    // Any other host, or a test that set no port, gets an IOException, so the code
                    // under test sees a failed connection.
                    if (!"app-feed.example".equals(url.getHost()) || port == null) throw new IOException("offline");
                    return new URL("http", "127.0.0.1", Integer.parseInt(port), url.getFile()).openConnection();
                }
            });
        } catch (Error alreadySet) {
            // Set by an earlier sandbox of this JVM; it reads feed.port at each connection.
        }
    }

    final ActivityController<MainActivity> controller;

    App(Intent intent) {
        // setup() runs the activity through create, start, resume and visible. The idle that
        // follows runs whatever the activity posted during those steps.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        idle();
    }

    MainActivity activity() {
        return controller.get();
    }

    /** Starts, accepts the age gate and lets the blocker report ready, so the first page loads. */
    static App browsing(Intent intent) {
        App app = new App(intent);
        // Presses the positive button of the latest dialog, so this relies on the age gate being
        // the dialog shown right after startup.
        app.click(AlertDialog.BUTTON_POSITIVE);
        app.ready();
        return app;
    }

    static App browsing() {
        return browsing(new Intent(Intent.ACTION_MAIN));
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void later(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Waits for the updater's worker thread, running what it posts to the main looper. */
    static void until(BooleanSupplier done) throws InterruptedException {
        // Polls at most 500 times with 10 ms sleeps, about five seconds, and returns quietly on
        // timeout, so callers must assert the condition themselves afterwards. Each round idles
        // the looper so that results posted by the worker can run.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
    }

    /** The value that a delegate hands to the engine; a null result refuses, as for the engine. */
    static <T> T value(GeckoResult<T> result) {
        if (result == null) return null;
        List<T> box = new ArrayList<>();
        // The consumer only runs once the result completes. idle lets a result completed on the
        // looper deliver; if it never completes, box stays empty and get(0) throws
        // IndexOutOfBoundsException.
        result.accept(box::add, null);
        idle();
        return box.get(0);
    }

    AppChrome chrome() {
        // Reads the private field by its name, so renaming it in MainActivity breaks these helpers
        // at run time, not at compile time.
        return ReflectionHelpers.getField(activity(), "chrome");
    }

    GeckoSession session() {
        return chrome().browser.getSession();
    }

    String url() {
        Map<GeckoSession, String> urls = ReflectionHelpers.getField(activity(), "sessionUrls");
        // Looks up the URL recorded for the session shown now, and gives null if none was
        // recorded.
        return urls.get(session());
    }

    int sessions() {
        return ReflectionHelpers.<List<?>>getField(activity(), "sessions").size();
    }

    void back() {
        activity().getOnBackPressedDispatcher().onBackPressed();
        idle();
    }

    /** Opens the menu and picks an item: 0 home, 1 protection, 2 about. */
    void menu(int item) {
        // performClick fires even when the button is hidden, so a test can open the menu during
        // fullscreen. clickOnItem picks by list position in the dialog.
        chrome().menuButton.performClick();
        idle();
        shadowOf(dialog()).clickOnItem(item);
        idle();
    }

    void click(int button) {
        // dialog() is the latest AlertDialog created, which may already be dismissed.
        dialog().getButton(button).performClick();
        idle();
    }

    AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    WebExtension extension(String id) {
        BrowserApplication application = (BrowserApplication) activity().getApplication();
        // Uses value to wait on the extension list, and returns null if no installed extension has
        // that id.
        for (WebExtension extension : value(application.runtime().getWebExtensionController().list())) {
            if (extension.id.equals(id)) return extension;
        }
        return null;
    }

    WebExtension blocker() {
        return extension("uBlock0@raymondhill.net");
    }

    void ready() {
        try {
            // Calls the blocker's message delegate for that native app name directly with a ready
            // flag of true, as if the extension had sent the message, with no sender.
            blocker().getMessageDelegate("bnt_blocker").onMessage("bnt_blocker",
                    new JSONObject().put("ready", true), null);
        } catch (org.json.JSONException impossible) {
            throw new AssertionError(impossible);
        }
        idle();
    }

    /** Records the URLs that the session asks to load from now on, and still lets them load. */
    static List<String> loads(GeckoSession session) {
        List<String> uris = new ArrayList<>();
        // The proxy wraps whatever delegate is set now, so every call still reaches it. The
        // returned list is live and grows as later loads are requested.
        GeckoSession.NavigationDelegate real = session.getNavigationDelegate();
        session.setNavigationDelegate((GeckoSession.NavigationDelegate) Proxy.newProxyInstance(
                App.class.getClassLoader(), new Class<?>[]{GeckoSession.NavigationDelegate.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("onLoadRequest")) {
                        // onLoadRequest takes the session first and the LoadRequest second, so
                        // only its uri is recorded.
                        uris.add(((GeckoSession.NavigationDelegate.LoadRequest) args[1]).uri);
                    }
                    return method.invoke(real, args);
                }));
        return uris;
    }
}
