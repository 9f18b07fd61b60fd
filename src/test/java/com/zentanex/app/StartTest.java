/*
 * Starts the app through the App harness with main or view intents. It checks the age gate dialog,
 * the consent and blocker-ready flags in the browser preferences, the startup panel and status
 * text, and how long the app waits for the blocker before it offers retry. It also checks that the
 * first page stays at about:blank until the blocker reports ready, and that retry installs a new
 * blocker. The clock is moved with later and the looper is run with idle.
 */
package com.zentanex.app;

import static com.zentanex.app.App.idle;
import static com.zentanex.app.App.later;
import static com.zentanex.app.App.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Jobs 1 and 2: the age gate, then the browser and its protection set up before the first page. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /**
     * Compared exactly, so any change to the first-run status text in the app must be made here
     * too.
     */
    static final String FIRST_RUN = "ကြော်ငြာကာကွယ်မှုကို ပထမအကြိမ် ပြင်ဆင်နေသည်… (တစ်မိနစ်ခန့် ကြာနိုင်သည်)";

    @Test
    public void ageGateStartsTheBrowserOnceAndIsRemembered() {
        App app = new App(new Intent(Intent.ACTION_MAIN));
        assertTrue(app.dialog().isShowing());
        assertNull(app.session());
        app.click(AlertDialog.BUTTON_POSITIVE);
        assertTrue(app.activity().getSharedPreferences("browser", Context.MODE_PRIVATE).getBoolean("adultAccepted", false));
        assertNotNull(app.session());
        assertEquals(View.VISIBLE, app.chrome().startup.getVisibility());
        assertEquals(FIRST_RUN, app.chrome().status.getText().toString());
    }

    @Test
    public void laterStartsSkipTheGateAndWaitLessForTheBlocker() {
        RuntimeEnvironment.getApplication().getSharedPreferences("browser", Context.MODE_PRIVATE).edit()
                .putBoolean("adultAccepted", true).putBoolean("blockerReadyOnce", true).commit();
        App app = new App(new Intent(Intent.ACTION_MAIN));
        assertNull(app.dialog());
        assertNotNull(app.session());
        assertNotEquals(FIRST_RUN, app.chrome().status.getText().toString());
        // With both flags stored, no dialog shows and retry stays hidden at 40 s, then shows after
        // a further 5 s; a first run waits far longer, as below.
        later(40_000);
        assertEquals(View.GONE, app.chrome().retryButton.getVisibility());
        later(5_000);
        assertEquals(View.VISIBLE, app.chrome().retryButton.getVisibility());
    }

    @Test
    public void leavingBeforeTheFirstUpdatePollDropsIt() {
        App app = App.browsing();
        // There is no assert: the test passes as long as the poll that later(5_000) runs after
        // destroy does not throw.
        app.controller.pause().stop().destroy();
        later(5_000);
    }

    @Test
    public void leavingTheGateFinishes() {
        App app = new App(new Intent(Intent.ACTION_MAIN));
        app.click(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(app.activity().isFinishing());
        assertNull(app.session());
    }

    @Test
    public void firstPageWaitsForTheBlockersReadySignal() throws Exception {
        App app = new App(new Intent(Intent.ACTION_VIEW, Uri.parse("https://nimbus.example/t/5")));
        app.click(AlertDialog.BUTTON_POSITIVE);
        assertEquals("about:blank", app.url());
        assertNotNull(app.extension("player-ui@zentanex.app"));
        assertTrue(app.blocker().metaData.enabled);
        // value unwraps the GeckoResult that the blocker's message delegate returns; a ready:false
        // message is answered false and the page stays blank.
        Object refused = value(app.blocker().getMessageDelegate("bnt_blocker")
                .onMessage("bnt_blocker", new JSONObject().put("ready", false), null));
        assertEquals(false, refused);
        assertEquals("about:blank", app.url());

        // After the ready signal, the URL from the view intent loads and the startup panel is
        // gone.
        app.ready();
        assertEquals("https://nimbus.example/t/5", app.url());
        assertEquals(View.GONE, app.chrome().startup.getVisibility());
    }

    @Test
    public void readyTimeOutShowsTheProblemAndRetryReinstallsTheBlocker() {
        App app = new App(new Intent(Intent.ACTION_MAIN));
        app.click(AlertDialog.BUTTON_POSITIVE);
        Object first = app.blocker();
        // On a first run, retry stays hidden at 140 s and shows by 150 s.
        later(140_000);
        assertEquals(View.GONE, app.chrome().retryButton.getVisibility());
        later(10_000);
        assertEquals(View.VISIBLE, app.chrome().retryButton.getVisibility());

        app.chrome().retryButton.performClick();
        idle();
        // Retry must put a different blocker object in place and show FIRST_RUN again; with no URL
        // in the intent, the page after ready is NavigationPolicy.HOME.
        assertNotSame(first, app.blocker());
        assertEquals(FIRST_RUN, app.chrome().status.getText().toString());
        app.ready();
        assertEquals(NavigationPolicy.HOME, app.url());
    }
}
