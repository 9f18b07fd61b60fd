package com.zentanex.app;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

/** SwipeRefreshLayout that refreshes only when the page is scrolled to the top
 * and the gesture is mainly vertical. */
final class PullRefresh extends SwipeRefreshLayout {
    /**
     * Movement in pixels allowed before a gesture's direction is decided.
     */
    private final int slop;
    private boolean allowed = true;
    private float downX;
    private float downY;
    private boolean decided;
    private boolean vertical;
    private static final float HORIZONTAL_GUARD_RATIO = 2f;
    /**
     * The owner must keep this current; while it is above zero the callback reports that the page
     * can still scroll up, so no refresh starts.
     */
    int pageScrollY;

    PullRefresh(Context context) {
        super(context);
        slop = ViewConfiguration.get(context).getScaledTouchSlop();

        // Use the page-level scroll position instead of asking the child view.
        setOnChildScrollUpCallback((parent, child) -> pageScrollY > 0);
    }

    void setAllowed(boolean allowed) {
        this.allowed = allowed;
        setEnabled(allowed);
        // Don't leave a spinning indicator behind when disabled.
        if (!allowed) setRefreshing(false);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // While disabled, touches are never intercepted.
        if (!allowed) return false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                // Direction state is reset for every new gesture.
                decided = false;
                vertical = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!decided) {
                    float dx = Math.abs(event.getX() - downX);
                    float dy = event.getY() - downY;
                    // The direction is decided once, when either axis passes the slop, and then
                    // holds for the rest of the gesture.
                    if (dx > slop || Math.abs(dy) > slop) {
                        decided = true;
                        // Counts only downward movement more than twice the horizontal distance:
                        // dx=10 and dy=25 is vertical, dy=15 is not. Upward movement never counts.
                        vertical = dy > dx * HORIZONTAL_GUARD_RATIO;
                    }
                }
                // Leave non-downward gestures to the page.
                if (decided && !vertical) return false;
                break;
            default:
                break;
        }
        // Undecided and vertical gestures are left to the base class.
        return super.onInterceptTouchEvent(event);
    }
}
