/*
 * Opens the menu through App.menu, picks items by position, and checks the tabs, fullscreen,
 * blocker state, button colour and dialogs that follow. BLUE and GREY are the menu button text
 * colours expected with protection on and off.
 */
package com.zentanex.app;

import static com.zentanex.app.App.idle;
import static com.zentanex.app.App.value;
import static com.zentanex.app.NavigationPolicy.HOME;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Color;
import android.view.View;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mozilla.geckoview.GeckoSession;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Jobs 17 to 19, reached through the menu button: protection, about and home. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {
    private static final int BLUE = Color.rgb(100, 167, 255);
    private static final int GREY = Color.rgb(160, 176, 199);

    private final App app = App.browsing();
    private final GeckoSession page = app.session();

    @Test
    public void homeClosesExtraTabsAndLeavesFullscreen() {
        page.loadUri(HOME + "t/1");
        // The extra tab enters fullscreen, which hides the menu button, yet menu still works
        // because performClick ignores visibility.
        GeckoSession tab = value(page.getNavigationDelegate().onNewSession(page, HOME + "x"));
        tab.getContentDelegate().onFullScreen(tab, true);
        assertEquals(View.GONE, app.chrome().menuButton.getVisibility());
        // Home closes the extra tab, shows page on HOME and leaves fullscreen.
        app.menu(0);
        assertEquals(1, app.sessions());
        assertSame(page, app.session());
        assertEquals(HOME, app.url());
        assertEquals(View.VISIBLE, app.chrome().menuButton.getVisibility());
    }

    @Test
    public void protectionSwitchesTheBlockerOffAndOnWithAReload() {
        List<String> loads = App.loads(page);
        assertEquals(BLUE, app.chrome().menuButton.getCurrentTextColor());
        app.menu(1);
        // Confirming turns the blocker off, greys the button and reloads HOME once.
        app.click(AlertDialog.BUTTON_POSITIVE);
        assertFalse(app.blocker().metaData.enabled);
        assertEquals(GREY, app.chrome().menuButton.getCurrentTextColor());
        assertEquals(List.of(HOME), loads);

        app.menu(1);
        // Confirming again turns the blocker back on.
        app.click(AlertDialog.BUTTON_POSITIVE);
        assertTrue(app.blocker().metaData.enabled);
        // Until the blocker reports ready, picking protection only shows a toast, so the latest
        // dialog is still the three-item menu.
        app.menu(1);
        assertEquals(3, shadowOf(app.dialog()).getItems().length);
        assertEquals("ကြော်ငြာကာကွယ်မှု ပြင်ဆင်နေသည်", ShadowToast.getTextOfLatestToast());
        // The ready message brings the second reload and the blue colour back.
        app.ready();
        assertEquals(List.of(HOME, HOME), loads);
        assertEquals(BLUE, app.chrome().menuButton.getCurrentTextColor());
    }

    @Test
    public void filterSettingsOpensOrReusesTheOptionsTab() {
        String options = app.blocker().metaData.optionsPageUrl;
        app.menu(1);
        // The neutral button opens the options page in a new tab and shows it.
        app.click(AlertDialog.BUTTON_NEUTRAL);
        idle();
        GeckoSession tab = app.session();
        assertEquals(options, app.url());
        value(tab.getNavigationDelegate().onNewSession(tab, HOME + "x"));
        app.menu(1);
        // The second time, the existing options tab is shown again rather than a new one, so the
        // count stays at three: page, options and the extra tab.
        app.click(AlertDialog.BUTTON_NEUTRAL);
        assertSame(tab, app.session());
        assertEquals(3, app.sessions());
    }

    @Test
    public void aboutShowsTheVersionAndLicences() {
        app.menu(2);
        // The about dialog's title names the app and its version, and its message includes the
        // licence.
        assertEquals("ZentaNex 0.4.0", shadowOf(app.dialog()).getTitle().toString());
        assertTrue(shadowOf(app.dialog()).getMessage().toString().contains("GPL-3.0"));
    }
}
