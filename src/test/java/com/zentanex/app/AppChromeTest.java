/*
 * Tests AppChrome on its own, hosted by a plain Activity with empty callbacks, and reads its
 * private update-card views through reflection to check their visibility after each call. It
 * covers how updateCard's progress argument picks the bar's mode and which buttons show, how
 * fullscreen and picture-in-picture hide the overlays and bring them back, and how the loading
 * card is held back by its delay, the startup scrim and fullscreen.
 */
package com.zentanex.app;

import static com.zentanex.app.App.later;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.ProgressBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AppChromeTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    /**
     * Both callbacks do nothing, so pressing buttons here has no side effects.
     */
    private final AppChrome chrome = new AppChrome(activity, () -> { }, () -> { });
    private final ProgressBar bar = ReflectionHelpers.getField(chrome, "updateBar");
    private final View primary = ReflectionHelpers.getField(chrome, "updatePrimary");
    private final View secondary = ReflectionHelpers.getField(chrome, "updateSecondary");

    {
        // Runs after the field initializers, attaching the chrome's root view so its children can
        // be shown and measured.
        activity.setContentView(chrome.root);
    }

    @Test
    public void updateCardShowsTheBarAndButtonsItIsGiven() {
        // A progress of -1 hides the bar. A label only in the fourth argument shows the primary
        // button and leaves the secondary one gone.
        chrome.updateCard("t", null, -1, "go", null, null, null);
        assertEquals(View.GONE, bar.getVisibility());
        assertEquals(View.VISIBLE, primary.getVisibility());
        assertEquals(View.GONE, secondary.getVisibility());
        // 40 gives a determinate bar at 40. A null fourth argument hides the primary button.
        chrome.updateCard("t", "d", 40, null, null, "stop", null);
        assertFalse(bar.isIndeterminate());
        assertEquals(40, bar.getProgress());
        assertEquals(View.GONE, primary.getVisibility());
        // -2 makes the bar indeterminate. With no labels at all, the buttons' parent row is hidden
        // as well.
        chrome.updateCard("t", null, -2, null, null, null, null);
        assertTrue(bar.isIndeterminate());
        assertEquals(View.GONE, ((View) primary.getParent()).getVisibility());
    }

    @Test
    public void fullscreenAndPictureInPictureHideTheCardAndMenuUntilTheyEnd() {
        chrome.updateCard("t", null, -1, "go", null, null, null);
        chrome.fullscreen(true);
        assertEquals(View.GONE, chrome.updateCard.getVisibility());
        assertEquals(View.GONE, chrome.menuButton.getVisibility());
        chrome.fullscreen(false);
        assertEquals(View.VISIBLE, chrome.updateCard.getVisibility());
        assertEquals(View.VISIBLE, chrome.menuButton.getVisibility());

        chrome.pageStarted();
        chrome.pictureInPicture(true);
        assertEquals(View.GONE, chrome.progress.getVisibility());
        assertEquals(View.GONE, chrome.updateCard.getVisibility());
        assertEquals(View.GONE, chrome.menuButton.getVisibility());
        chrome.pictureInPicture(false);
        assertEquals(View.VISIBLE, chrome.updateCard.getVisibility());
        // After hideUpdate, leaving fullscreen does not bring the card back, so whether it is
        // restored depends on an update still being set.
        chrome.hideUpdate();
        chrome.fullscreen(false);
        assertEquals(View.GONE, chrome.updateCard.getVisibility());
    }

    @Test
    public void loadingCardWaitsForTheScrimAndStaysOutOfFullscreen() {
        // The startup view is up while the page starts, so even after the 350 ms delay the loading
        // card stays hidden.
        chrome.preparing("…");
        chrome.pageStarted();
        later(350);
        assertEquals(View.GONE, chrome.loadingCard.getVisibility());
        chrome.fullscreen(true);
        // In fullscreen, connectionProblem leaves the card hidden. Outside fullscreen it shows the
        // card and takes the startup view down.
        chrome.connectionProblem();
        assertEquals(View.GONE, chrome.loadingCard.getVisibility());
        chrome.fullscreen(false);
        chrome.connectionProblem();
        assertEquals(View.VISIBLE, chrome.loadingCard.getVisibility());
        assertEquals(View.GONE, chrome.startup.getVisibility());
    }
}
