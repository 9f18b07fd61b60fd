/*
 * Builds the activity's whole view tree in code and switches its overlays as a page loads, fails
 * or changes window mode. The constructor stacks several layers inside one FrameLayout root, from
 * bottom to top: a pull-to-refresh wrapper holding the GeckoView, a menu button, a full-screen
 * startup scrim with status text and a retry button, an edge progress border, a floating loading
 * card near the top and an update card at the bottom. Callers report load events, usually
 * preparing or pageStarted, then painted, then pageStopped, or one of the two failure calls
 * instead. Each call flips visibility and schedules or cancels delayed runnables on a main-looper
 * Handler. The loading, fullscreen and pip flags are shared state that the delayed callbacks read
 * again when they fire, so a late callback shows nothing the current state forbids.
 */
package com.zentanex.app;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import org.mozilla.geckoview.GeckoView;

final class AppChrome {
    static final int BG = Color.rgb(9, 13, 20);
    static final int INK = Color.rgb(241, 245, 250);
    private static final int SURFACE = Color.rgb(23, 30, 43);
    private static final int BLUE = Color.rgb(100, 167, 255);
    /**
     * Bound to the main looper so delayed runnables run on the UI thread, where the views may be
     * touched.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Kept as fields because removeCallbacks matches by identity; a new method reference at each
     * post could not be cancelled later.
     */
    private final Runnable revealProgress = this::revealLoading;
    private final Runnable showCard = this::showLoadingCard;
    private final Runnable slowLoad = this::showSlowLoad;
    private boolean loading;
    private boolean pip;
    /**
     * Null until the root gets its first inset dispatch; stored so applyInsets can run again on a
     * fullscreen or pip change without waiting for a new dispatch.
     */
    private WindowInsetsCompat lastInsets;
    private final Activity activity;

    final FrameLayout root;
    final GeckoView browser;
    final PullRefresh refresh;
    final LinearLayout startup;
    final TextView status;
    final Button retryButton;
    final ProgressBar progress;
    final LinearLayout loadingCard;
    final ProgressBar loadingSpinner;

    final TextView loadingLabel;

    final Button loadingRetry;

    final Button menuButton;

    private boolean fullscreen;
    final LinearLayout updateCard;
    private final TextView updateTitle;
    private final TextView updateDetail;
    private final ProgressBar updateBar;
    private final Button updatePrimary;
    private final Button updateSecondary;
    private Runnable updatePrimaryAction;
    private Runnable updateSecondaryAction;
    /**
     * Records that a caller wants the update card, apart from its real visibility, so fullscreen
     * or pip can hide it and placeUpdateCard can bring it back afterwards.
     */
    private boolean updateShown;

    AppChrome(Activity activity, Runnable onHardRefresh, Runnable onMenu) {
        this.activity = activity;
        // Draw edge to edge; status bar glyphs stay light.
        WindowCompat.setDecorFitsSystemWindows(activity.getWindow(), false);
        WindowCompat.getInsetsController(activity.getWindow(), activity.getWindow().getDecorView())
                .setAppearanceLightStatusBars(false);
        root = new FrameLayout(activity);
        root.setBackgroundColor(BG);
        // Returning CONSUMED stops the insets from reaching the children, so the root's padding
        // alone keeps every layer clear of the system bars and keyboard.
        ViewCompat.setOnApplyWindowInsetsListener(root, (view, insets) -> {
            lastInsets = insets;
            applyInsets();
            return WindowInsetsCompat.CONSUMED;
        });

        browser = new GeckoView(activity);
        browser.setBackgroundColor(BG);
        refresh = new PullRefresh(activity);
        refresh.setColorSchemeColors(BLUE);
        refresh.setProgressBackgroundColorSchemeColor(SURFACE);
        refresh.setDistanceToTriggerSync(dp(96));
        // The refresh spinner started by this pull is stopped in pageStopped through
        // setRefreshing(false).
        refresh.setOnRefreshListener(() -> {
            refresh.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK);
            onHardRefresh.run();
        });
        // FrameLayout draws children in the order they are added, so the page goes in first and
        // each later overlay draws above it.
        refresh.addView(browser, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        root.addView(refresh, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        // Pinned top-end above the page, and hidden whenever fullscreen or pip is on.
        menuButton = action("မီနူး", onMenu);
        FrameLayout.LayoutParams menuParams = new FrameLayout.LayoutParams(WRAP_CONTENT, dp(52),
                Gravity.TOP | Gravity.END);
        menuParams.setMargins(dp(12), dp(12), dp(12), dp(12));
        root.addView(menuButton, menuParams);

        // Added after the menu button and filling the root, so while it is visible it also covers
        // the menu button.
        startup = new LinearLayout(activity);
        startup.setOrientation(LinearLayout.VERTICAL);
        startup.setGravity(Gravity.CENTER);
        startup.setPadding(dp(32), dp(24), dp(32), dp(24));
        startup.setBackgroundColor(BG);

        ImageView brandIcon = new ImageView(activity);
        brandIcon.setImageResource(R.drawable.ic_launcher);
        brandIcon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        startup.addView(brandIcon, new LinearLayout.LayoutParams(dp(72), dp(72)));
        TextView title = text("ZentaNex", 26, INK);
        title.setGravity(Gravity.CENTER);
        title.setPadding(0, dp(18), 0, dp(8));
        startup.addView(title);
        status = text("ပြင်ဆင်နေသည်…", 14, Color.rgb(160, 176, 199));
        status.setGravity(Gravity.CENTER);
        // A polite live region lets accessibility services announce each new status text without
        // interrupting.
        status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        startup.addView(status);
        retryButton = action("ပြန်စမ်းမည်", onHardRefresh);
        LinearLayout.LayoutParams retryParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                dp(52));
        retryParams.topMargin = dp(24);
        startup.addView(retryButton, retryParams);
        // Stays hidden until problem() shows it, and preparing hides it again.
        retryButton.setVisibility(View.GONE);
        root.addView(startup, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        // Spans the whole root because it draws its light around the view's outer edge rather than
        // as a bar.
        progress = new EdgeProgress(activity, BLUE);
        progress.setMax(100);
        root.addView(progress, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        // Hidden until loading reveals it.
        progress.setVisibility(View.GONE);

        loadingCard = new LinearLayout(activity);
        loadingCard.setOrientation(LinearLayout.HORIZONTAL);
        loadingCard.setGravity(Gravity.CENTER_VERTICAL);
        loadingCard.setPadding(dp(16), dp(8), dp(12), dp(8));
        loadingCard.setBackground(shape(SURFACE, 24));
        // It floats over the page: elevation instead of a border.
        loadingCard.setElevation(dp(6));
        loadingSpinner = new ProgressBar(activity);
        loadingSpinner.setIndeterminateTintList(ColorStateList.valueOf(BLUE));
        loadingSpinner.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        loadingCard.addView(loadingSpinner, new LinearLayout.LayoutParams(dp(20), dp(20)));
        loadingLabel = text("ဖွင့်နေသည်…", 14, INK);
        loadingLabel.setPadding(dp(12), 0, dp(8), 0);
        loadingLabel.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        // Zero width with weight 1 gives the label all leftover width, which pushes the retry
        // button to the right end of the card.
        loadingCard.addView(loadingLabel, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        loadingRetry = action("ပြန်စမ်းမည်", onHardRefresh);
        loadingRetry.setVisibility(View.GONE);
        loadingCard.addView(loadingRetry,
                new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
        FrameLayout.LayoutParams cardParams = new FrameLayout.LayoutParams(MATCH_PARENT,
                WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        // The 76 dp top margin is the menu button's 12 dp margin plus its 52 dp height plus
        // another 12 dp, so the card sits just below the menu button.
        cardParams.setMargins(dp(24), dp(76), dp(24), 0);
        root.addView(loadingCard, cardParams);
        loadingCard.setVisibility(View.GONE);

        // Update offer/progress card, bottom-anchored. Hidden until
        // updateCard() shows it.
        updateCard = new LinearLayout(activity);
        updateCard.setOrientation(LinearLayout.VERTICAL);
        updateCard.setPadding(dp(16), dp(14), dp(16), dp(10));
        updateCard.setBackground(shape(SURFACE, 20));
        updateCard.setElevation(dp(8));
        updateTitle = text("", 15, INK);
        updateTitle.setTypeface(null, Typeface.BOLD);
        updateTitle.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        updateCard.addView(updateTitle);
        updateDetail = text("", 13, Color.rgb(160, 176, 199));
        updateDetail.setPadding(0, dp(4), 0, 0);
        updateCard.addView(updateDetail);
        // The horizontal style lets this bar show a set percentage as well as an indeterminate
        // state.
        updateBar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        updateBar.setMax(100);
        updateBar.setProgressTintList(ColorStateList.valueOf(BLUE));
        updateBar.setIndeterminateTintList(ColorStateList.valueOf(BLUE));
        updateBar.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        LinearLayout.LayoutParams barParams = new LinearLayout.LayoutParams(MATCH_PARENT, dp(6));
        barParams.topMargin = dp(10);
        updateCard.addView(updateBar, barParams);
        LinearLayout actionRow = new LinearLayout(activity);
        actionRow.setOrientation(LinearLayout.HORIZONTAL);
        actionRow.setGravity(Gravity.END);
        actionRow.setPadding(0, dp(6), 0, 0);
        // Both update buttons call through fields, so each updateCard call can swap the actions
        // without new listeners; a null action makes a tap do nothing.
        updateSecondary = action("", () -> {
            if (updateSecondaryAction != null) updateSecondaryAction.run();
        });
        // Ripple content is null and the shape is only a mask, so this button has no fill and the
        // ripple stays inside its rounded outline.
        updateSecondary.setBackground(new RippleDrawable(ColorStateList.valueOf(0x3364A7FF), null,
                shape(SURFACE, 14)));
        actionRow.addView(updateSecondary,
                new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
        updatePrimary = action("", () -> {
            if (updatePrimaryAction != null) updatePrimaryAction.run();
        });
        // Here the blue shape is the ripple content, so this button is filled, and its text uses
        // the dark background color for contrast.
        updatePrimary.setBackground(new RippleDrawable(ColorStateList.valueOf(0x33FFFFFF),
                shape(BLUE, 14), null));
        updatePrimary.setTextColor(BG);
        LinearLayout.LayoutParams primaryParams =
                new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        primaryParams.leftMargin = dp(8);
        actionRow.addView(updatePrimary, primaryParams);
        updateCard.addView(actionRow, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        FrameLayout.LayoutParams updateParams = new FrameLayout.LayoutParams(MATCH_PARENT,
                WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        updateParams.setMargins(dp(12), 0, dp(12), dp(12));
        root.addView(updateCard, updateParams);
        updateCard.setVisibility(View.GONE);

    }

    /** Shows the loading card while loading, outside fullscreen, once the startup scrim is gone. */
    private void showLoadingCard() {
        // The scrim has its own status text, so the card stays off while the scrim is visible.
        if (loading && !fullscreen && startup.getVisibility() == View.GONE) {
            loadingCard.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Runs 10 s after pageStarted if no paint or stop cancelled it. It swaps in the slow-load text
     * and a retry button, then tries the card again, which helps when the scrim blocked the card
     * at 350 ms.
     */
    private void showSlowLoad() {
        if (!loading) {
            return;
        }
        loadingLabel.setText("အချိန်အနည်းငယ် ကြာနေသည်…");
        loadingRetry.setVisibility(View.VISIBLE);
        showLoadingCard();
    }

    /** Shows the edge progress while loading and not fullscreen. */
    private void revealLoading() {
        if (loading && !fullscreen) {
            progress.setVisibility(View.VISIBLE);
        }
    }

    /**
     * For percent 42 the bar is visible and determinate at 42; for -1 it is hidden; for -2 it is
     * visible and indeterminate. A null detail or label hides that view. The card is then shown
     * only if fullscreen and pip allow it.
     */
    void updateCard(String title, String detail, int percent, String primaryLabel,
            Runnable onPrimary, String secondaryLabel, Runnable onSecondary) {
        updateTitle.setText(title);
        updateDetail.setText(detail == null ? "" : detail);
        updateDetail.setVisibility(detail == null ? View.GONE : View.VISIBLE);
        // percent -1 hides the bar; other negatives show it indeterminate.
        updateBar.setVisibility(percent == -1 ? View.GONE : View.VISIBLE);
        if (percent >= 0) {
            updateBar.setIndeterminate(false);
            updateBar.setProgress(percent);
        } else {
            updateBar.setIndeterminate(true);
        }
        updatePrimaryAction = onPrimary;
        updateSecondaryAction = onSecondary;
        updatePrimary.setText(primaryLabel == null ? "" : primaryLabel);
        updatePrimary.setVisibility(primaryLabel == null ? View.GONE : View.VISIBLE);
        updateSecondary.setText(secondaryLabel == null ? "" : secondaryLabel);
        updateSecondary.setVisibility(secondaryLabel == null ? View.GONE : View.VISIBLE);
        ((View) updatePrimary.getParent()).setVisibility(
                (primaryLabel == null && secondaryLabel == null) ? View.GONE : View.VISIBLE);
        updateShown = true;
        placeUpdateCard();
    }

    /**
     * Clears the wish as well as the view, so a later fullscreen or pip exit does not bring the
     * card back.
     */
    void hideUpdate() {
        updateShown = false;
        updateCard.setVisibility(View.GONE);
    }

    /** The update card shows only outside fullscreen and picture-in-picture. */
    private void placeUpdateCard() {
        boolean show = updateShown && !fullscreen && !pip;
        updateCard.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    private void applyInsets() {
        // In fullscreen and pip the padding is dropped so the content fills the window. Before the
        // first dispatch the padding is left as it is.
        if (fullscreen || pip) {
            root.setPadding(0, 0, 0, 0);
            return;
        }
        if (lastInsets == null) {
            return;
        }
        // Example: a 48 px navigation bar with a 900 px keyboard open gives bottom padding 900;
        // with the keyboard closed the ime bottom is 0, so it gives 48.
        Insets bars = lastInsets.getInsets(WindowInsetsCompat.Type.systemBars()
                | WindowInsetsCompat.Type.displayCutout());
        Insets ime = lastInsets.getInsets(WindowInsetsCompat.Type.ime());
        // The keyboard only ever wins the bottom edge.
        root.setPadding(bars.left, bars.top, bars.right, Math.max(bars.bottom, ime.bottom));
    }

    private void clearLoadingCallbacks() {
        handler.removeCallbacks(revealProgress);
        handler.removeCallbacks(showCard);
        handler.removeCallbacks(slowLoad);
    }

    /**
     * Puts the scrim up with the message and starts the edge progress at once. The card is hidden,
     * and showLoadingCard keeps it off while the scrim stays up.
     */
    void preparing(String message) {
        startup.setVisibility(View.VISIBLE);
        retryButton.setVisibility(View.GONE);
        status.setText(message);
        progress.setIndeterminate(true);
        loading = true;
        clearLoadingCallbacks();
        loadingCard.setVisibility(View.GONE);
        revealLoading();
    }

    /**
     * Resets the card contents a previous connectionProblem or slow-load notice may have changed.
     * Clearing the callbacks first means a second pageStarted restarts the timers instead of
     * stacking them.
     */
    void pageStarted() {
        loading = true;
        refresh.pageScrollY = 0; // the old page's scroll said nothing about this one
        clearLoadingCallbacks();
        progress.setIndeterminate(true);
        loadingSpinner.setVisibility(View.VISIBLE);
        loadingRetry.setVisibility(View.GONE);
        loadingLabel.setText("ဖွင့်နေသည်…");
        // The scrim text is reset too, in case the scrim is still showing.
        status.setText("ဖွင့်နေသည်…");
        revealLoading();
        // Card after 350 ms, slow-load notice after 10 s.
        handler.postDelayed(showCard, 350);
        handler.postDelayed(slowLoad, 10000);
    }

    boolean isLoading() {
        return loading;
    }

    /** Drops the startup scrim. */
    void contentReady() {
        startup.setVisibility(View.GONE);
    }

    /** First paint: hide the loading indicators and the startup scrim. */
    void painted() {
        // loading stays true here, so isLoading still reports a load until pageStopped. Clearing
        // the callbacks also cancels the slow-load notice for this load.
        clearLoadingCallbacks();
        progress.setVisibility(View.GONE);
        loadingCard.setVisibility(View.GONE);
        contentReady();
    }

    void pageStopped() {
        // Besides hiding every loading indicator, this drops the scrim and stops the
        // pull-to-refresh spinner.
        loading = false;
        clearLoadingCallbacks();
        refresh.setRefreshing(false);
        progress.setVisibility(View.GONE);
        loadingCard.setVisibility(View.GONE);
        contentReady();
    }

    /**
     * A connection-level failure: stop loading and offer a retry on the
     * loading card. Unlike problem() the startup scrim stays down.
     */
    void connectionProblem() {
        // pageStopped clears loading, so the card is shown directly here; showLoadingCard would
        // refuse it.
        pageStopped();
        loadingLabel.setText("ချိတ်ဆက်မရပါ");
        loadingSpinner.setVisibility(View.GONE);
        loadingRetry.setVisibility(View.VISIBLE);
        if (!fullscreen) {
            loadingCard.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Unlike connectionProblem, this brings the scrim back with the message and its own retry
     * button.
     */
    void problem(String message) {
        pageStopped();
        status.setText(message);
        startup.setVisibility(View.VISIBLE);
        retryButton.setVisibility(View.VISIBLE);
    }

    void protection(boolean active) {
        // Blue marks the active state, and grey is used otherwise.
        menuButton.setTextColor(active ? BLUE : Color.rgb(160, 176, 199));
    }

    /**
     * Pull-to-refresh is off while fullscreen. The edge progress is recomputed from loading, but
     * the loading card is only hidden here and not restored on exit. Insets are applied at once
     * from the stored copy, then a fresh dispatch is requested.
     */
    void fullscreen(boolean entered) {
        fullscreen = entered;
        refresh.setAllowed(!entered);
        menuButton.setVisibility(fullscreen || pip ? View.GONE : View.VISIBLE);
        progress.setVisibility(entered || !loading ? View.GONE : View.VISIBLE);
        if (entered) {
            loadingCard.setVisibility(View.GONE);
        }
        placeUpdateCard();
        applyInsets();
        ViewCompat.requestApplyInsets(root);
    }

    /**
     * Leaving pip does not restore the progress or the card; only the menu button, update card and
     * padding are recomputed.
     */
    void pictureInPicture(boolean value) {
        pip = value;
        menuButton.setVisibility(fullscreen || pip ? View.GONE : View.VISIBLE);
        if (pip) {
            progress.setVisibility(View.GONE);
            loadingCard.setVisibility(View.GONE);
        }
        placeUpdateCard();
        applyInsets();
        ViewCompat.requestApplyInsets(root);
    }

    void destroy() {
        // Drop all delayed work so nothing touches views after teardown.
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Removing the state list animator drops the default press elevation, so the ripple over the
     * surface shape is the only touch feedback.
     */
    private Button action(String label, Runnable callback) {
        Button button = new Button(activity);
        button.setText(label);
        button.setAllCaps(false);
        button.setStateListAnimator(null);
        button.setTextSize(15);
        button.setTextColor(INK);
        // Clear both minimum widths so the button wraps its label.
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        // A 48 dp minimum height keeps the touch target at that size even with zero vertical
        // padding.
        button.setMinHeight(dp(48));
        button.setPadding(dp(16), 0, dp(16), 0);
        button.setBackground(new RippleDrawable(
                ColorStateList.valueOf(0x3364A7FF), shape(SURFACE, 14), null));
        button.setOnClickListener(view -> callback.run());
        return button;
    }

    /**
     * The radius is given in dp and turned into pixels here.
     */
    private GradientDrawable shape(int color, int radiusDp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(radiusDp));
        return drawable;
    }

    private TextView text(String value, int sp, int color) {
        TextView view = new TextView(activity);
        view.setText(value);
        // TextView.setTextSize(float) takes scaled pixels, so the size follows the user's font
        // scale.
        view.setTextSize(sp);
        view.setTextColor(color);
        return view;
    }

    private int dp(int value) {
        // Rounds to the nearest pixel; at density 2.75, dp(12) gives 33.
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }
}
