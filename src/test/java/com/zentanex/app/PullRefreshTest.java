/*
 * Drives PullRefresh's touch interception directly, using synthetic down and move events on a 500
 * by 1000 layout that holds one child. It checks that only a long drag that is mostly downward is
 * taken, and only while pageScrollY is zero and pulling is allowed.
 */
package com.zentanex.app;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Pull to refresh (job 7) starts only at the page top, for a mainly downward gesture. */
@RunWith(RobolectricTestRunner.class)
public class PullRefreshTest {
    private final PullRefresh refresh = new PullRefresh(RuntimeEnvironment.getApplication());
    /**
     * Gesture distances are multiples of the touch slop, so the asserts hold whatever density
     * Robolectric reports.
     */
    private final int slop = ViewConfiguration.get(RuntimeEnvironment.getApplication()).getScaledTouchSlop();

    {
        refresh.addView(new View(RuntimeEnvironment.getApplication()));
        refresh.layout(0, 0, 500, 1000);
    }

    /** Touches down, then moves by each (dx, dy) pair in turn; answers whether the last move was taken. */
    private boolean gesture(int... moves) {
        // Each pair is an offset from this down point at (100, 100), not from the previous move.
        refresh.onInterceptTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
        boolean taken = false;
        for (int i = 0; i < moves.length; i += 2) {
            taken = refresh.onInterceptTouchEvent(MotionEvent.obtain(0, i, MotionEvent.ACTION_MOVE,
                    100 + moves[i], 100 + moves[i + 1], 0));
        }
        return taken;
    }

    @Test
    public void takesOnlyMainlyDownwardPullsAtThePageTop() {
        assertTrue(gesture(0, 4 * slop));
        assertFalse(gesture(2 * slop, 3 * slop));
        assertFalse(gesture(0, -4 * slop));
        // The first move goes sideways past the slop, so even a later long downward move must not
        // be taken.
        assertFalse(gesture(slop + 1, 0, slop + 1, 8 * slop));
        refresh.pageScrollY = 10;
        assertFalse(gesture(0, 4 * slop));
        refresh.pageScrollY = 0;
        refresh.setAllowed(false);
        assertFalse(gesture(0, 4 * slop));
    }
}
