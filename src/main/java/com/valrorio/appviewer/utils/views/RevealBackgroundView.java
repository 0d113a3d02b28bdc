/*
 * Animates a white circle outward from a tapped point until it reaches the farthest corner, and
 * then paints the whole view white. startFromLocation turns screen coordinates into view-local
 * ones, enters state 1 and runs a 400 ms accelerating animator. Each update of that animator
 * stores the radius and redraws. onDraw chooses between nothing, the circle and the full rectangle
 * by state. The listener hears only actual state changes.
 */
package com.valrorio.appviewer.utils.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateInterpolator;

/** Fills with a white circle growing from a point; listeners hear state 1 (filling) and 2 (finished). */
public class RevealBackgroundView extends View {

    public interface OnStateChangeListener {
        void onRevealStateChanged(int state);
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * 0 draws nothing, 1 the growing circle, 2 the full view. It starts at 0 and nothing here
     * resets it.
     */
    private int state;
    private float centerX;
    private float centerY;
    private float radius;
    private ValueAnimator animator;
    private OnStateChangeListener listener;

    public RevealBackgroundView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.WHITE);
    }

    public void setOnStateChangeListener(OnStateChangeListener listener) {
        this.listener = listener;
    }

    /** Starts the reveal from a point (x, y) in screen coordinates. */
    public void startFromLocation(int[] tapLocationOnScreen) {
        if (animator != null) {
            // The cancelled animator's own flag stops it from reporting state 2.
            animator.cancel();
        }
        int[] own = new int[2];
        getLocationOnScreen(own);
        // A tap at (500, 900) on a view located at (0, 200) gives the centre (500, 700).
        centerX = tapLocationOnScreen[0] - own[0];
        centerY = tapLocationOnScreen[1] - own[1];
        // Restarting during a fill leaves the state at 1, so the listener is not called again.
        changeState(1);
        // The distance to the farthest corner. For a 1000 by 1600 view with centre (500, 700),
        // this is hypot(500, 900), about 1030.
        float endRadius = (float) Math.hypot(Math.max(centerX, getWidth() - centerX), Math.max(centerY, getHeight() - centerY));
        animator = ValueAnimator.ofFloat(0f, endRadius);
        animator.setDuration(400);
        animator.setInterpolator(new AccelerateInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // The animated value comes back boxed as a Float.
                radius = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            // Each animator has its own flag. onAnimationEnd also runs after a cancel, so without
            // this flag a cancelled reveal would jump to state 2.
            private boolean cancelled;

            @Override
            public void onAnimationCancel(Animator animation) {
                cancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (!cancelled) {
                    changeState(2);
                }
            }
        });
        animator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (state == 2) {
            // Once the reveal is finished, a rectangle covers the view even after its size
            // changes.
            canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
        } else if (state == 1) {
            canvas.drawCircle(centerX, centerY, radius, paint);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops updates once the view is detached. The cancel flag keeps the state from jumping to
        // 2.
        if (animator != null) {
            animator.cancel();
        }
        super.onDetachedFromWindow();
    }

    private void changeState(int newState) {
        if (state != newState) {
            state = newState;
            invalidate();
            if (listener != null) {
                listener.onRevealStateChanged(newState);
            }
        }
    }
}
