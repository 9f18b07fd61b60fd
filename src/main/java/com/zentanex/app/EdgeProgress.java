/*
 * Replaces a ProgressBar's bar with a rectangle drawn along the view's edges. onSizeChanged builds
 * and measures that border path. A looping ValueAnimator stores a phase from 0 to 1 and
 * invalidates, and onDraw cuts a lit piece out of the measured path at that phase. Attach and
 * visibility changes go through update(), which starts or cancels the animator.
 */
package com.zentanex.app;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.RectF;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.ProgressBar;

/**
 * Loading border: a bright segment travels around the outer edge of the
 * view over a faint track. The animation runs only while the view is
 * shown, attached and system animations are enabled.
 */
final class EdgeProgress extends ProgressBar {
    private static final long LAP_MS = 1800;
    private static final float SEGMENT = 0.33f;   // share of the border a lap shines

    private final Paint track = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint light = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path border = new Path();
    private final Path piece = new Path();
    private final PathMeasure measure = new PathMeasure();
    private final RectF box = new RectF();
    /**
     * Runs linearly from 0 to 1 each 1.8 s lap and repeats without end, so the phase maps straight
     * to a distance along the border.
     */
    private final ValueAnimator lap = ValueAnimator.ofFloat(0f, 1f);
    private float phase;
    private float length;
    private final float stroke;

    EdgeProgress(Context context, int color) {
        super(context, null, android.R.attr.progressBarStyleHorizontal);
        // A 3 dp stroke in pixels, which sets both the paints and the border's inset.
        stroke = 3 * context.getResources().getDisplayMetrics().density;
        setIndeterminate(true);
        setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        setClickable(false);
        setFocusable(false);
        setBackground(null);
        for (Paint paint : new Paint[]{track, light}) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(stroke);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
        }
        // Alpha 56 of 255 makes the track a faint version of the lit color.
        track.setColor(Color.argb(56,
                Color.red(color), Color.green(color), Color.blue(color)));
        light.setColor(color);
        light.setStrokeWidth(stroke * 1.5f);   // brighter, chunkier shimmer
        lap.setDuration(LAP_MS);
        lap.setRepeatCount(ValueAnimator.INFINITE);
        lap.setInterpolator(new LinearInterpolator());
        lap.addUpdateListener(animation -> {
            phase = (float) animation.getAnimatedValue();
            invalidate();
        });
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The path is inset by half a stroke so the stroke centered on it is not clipped at the
        // view's edges.
        float inset = stroke / 2f;
        box.set(inset, inset, w - inset, h - inset);
        border.reset();
        border.moveTo(box.left, box.top);
        border.lineTo(box.right, box.top);
        border.lineTo(box.right, box.bottom);
        border.lineTo(box.left, box.bottom);
        border.close();
        measure.setPath(border, true);
        length = measure.getLength();
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        // Length stays 0 until the first layout, and nothing is drawn before then.
        if (length <= 0f) {
            return;
        }
        if (!ValueAnimator.areAnimatorsEnabled()) {
            // System animations off: the bar becomes a steady line.
            track.setAlpha(150);
            canvas.drawPath(border, track);
            return;
        }
        // The alpha is set again because the disabled-animation branch leaves 150 on this shared
        // paint.
        track.setAlpha(56);
        canvas.drawPath(border, track);
        // A segment wrapping the start point draws as two pieces.
        float head = phase * length;
        float tail = head + length * SEGMENT;
        piece.reset();
        if (tail <= length) {
            measure.getSegment(head, tail, piece, true);
        } else {
            measure.getSegment(head, length, piece, true);
            measure.getSegment(0f, tail - length, piece, true);
        }
        canvas.drawPath(piece, light);
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        update();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        update();
    }

    @Override
    protected void onDetachedFromWindow() {
        // The animator is cancelled so it stops invalidating a view that is no longer in a window.
        lap.cancel();
        super.onDetachedFromWindow();
    }

    private void update() {
        // isShown also needs every ancestor visible, and onVisibilityChanged fires for ancestor
        // changes too, so hiding a parent stops the laps. The isStarted check keeps repeated calls
        // from restarting the lap at phase 0.
        if (isShown() && isAttachedToWindow() && ValueAnimator.areAnimatorsEnabled()) {
            if (!lap.isStarted()) {
                lap.start();
            }
        } else {
            lap.cancel();
        }
    }
}
