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

/**
 * A view that fills itself with a circle growing from a point until it covers the whole view.
 * Listeners hear the state: STATE_NOT_STARTED, STATE_FILL_STARTED, then STATE_FINISHED.
 */
public class RevealBackgroundView extends View {

    public static final int STATE_NOT_STARTED = 0;
    public static final int STATE_FILL_STARTED = 1;
    public static final int STATE_FINISHED = 2;

    private static final long FILL_DURATION_MS = 400;

    public interface OnStateChangeListener {
        void onRevealStateChanged(int state);
    }

    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int state = STATE_NOT_STARTED;
    private float centerX;
    private float centerY;
    private float currentRadius;
    private ValueAnimator revealAnimator;
    private OnStateChangeListener onStateChangeListener;

    public RevealBackgroundView(Context context) {
        super(context);
        init();
    }

    public RevealBackgroundView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RevealBackgroundView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(Color.WHITE);
    }

    public void setOnStateChangeListener(OnStateChangeListener listener) {
        this.onStateChangeListener = listener;
    }

    /**
     * Starts the reveal from a point in screen coordinates (x, y).
     */
    public void startFromLocation(int[] tapLocationOnScreen) {
        if (revealAnimator != null) {
            revealAnimator.cancel();
        }
        int[] ownLocation = new int[2];
        getLocationOnScreen(ownLocation);
        centerX = tapLocationOnScreen[0] - ownLocation[0];
        centerY = tapLocationOnScreen[1] - ownLocation[1];

        float dx = Math.max(centerX, getWidth() - centerX);
        float dy = Math.max(centerY, getHeight() - centerY);
        float endRadius = (float) Math.hypot(dx, dy);

        changeState(STATE_FILL_STARTED);
        revealAnimator = ValueAnimator.ofFloat(0f, endRadius);
        revealAnimator.setDuration(FILL_DURATION_MS);
        revealAnimator.setInterpolator(new AccelerateInterpolator());
        revealAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                currentRadius = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        revealAnimator.addListener(new AnimatorListenerAdapter() {
            private boolean cancelled;

            @Override
            public void onAnimationCancel(Animator animation) {
                cancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (!cancelled) {
                    changeState(STATE_FINISHED);
                }
            }
        });
        revealAnimator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (state == STATE_FINISHED) {
            canvas.drawRect(0, 0, getWidth(), getHeight(), fillPaint);
        } else if (state == STATE_FILL_STARTED) {
            canvas.drawCircle(centerX, centerY, currentRadius, fillPaint);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (revealAnimator != null) {
            revealAnimator.cancel();
        }
        super.onDetachedFromWindow();
    }

    private void changeState(int newState) {
        if (state == newState) {
            return;
        }
        state = newState;
        invalidate();
        if (onStateChangeListener != null) {
            onStateChangeListener.onRevealStateChanged(newState);
        }
    }
}
