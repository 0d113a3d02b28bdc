package com.valrorio.appviewer.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ViewCompat;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

/**
 * A bottom sheet with three resting stages that a drag can reach: collapsed (the peek height),
 * half expanded and expanded. The half-expanded stage is compressed to the sheet's content, so a
 * short sheet rests on the bottom edge instead of floating above it. The sheet's top margin is the
 * highest it goes, so an expanded sheet stays below whatever the margin leaves room for.
 */
public class ThreeStageCompressingBottomSheetBehavior<V extends View> extends BottomSheetBehavior<V> {

    /** The share of the parent a tall sheet shows when half expanded. */
    private static final float HALF_EXPANDED_RATIO = 0.5f;

    public interface OnStateChangedListener {
        void onStateChanged(View bottomSheet, int newState);

        void onSlide(View bottomSheet, float slideOffset);
    }

    private BottomSheetCallback stateCallback;

    public ThreeStageCompressingBottomSheetBehavior() {
        super();
        setFitToContents(false);
    }

    public ThreeStageCompressingBottomSheetBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFitToContents(false);
    }

    /**
     * The behavior of the given sheet view. A view in a CoordinatorLayout without a behavior gets
     * one; null when the view is not in a CoordinatorLayout or has another behavior.
     */
    @SuppressWarnings("unchecked")
    public static <V extends View> ThreeStageCompressingBottomSheetBehavior<V> from(V view) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (!(params instanceof CoordinatorLayout.LayoutParams)) {
            return null;
        }
        CoordinatorLayout.LayoutParams coordinatorParams = (CoordinatorLayout.LayoutParams) params;
        CoordinatorLayout.Behavior<?> behavior = coordinatorParams.getBehavior();
        if (behavior == null) {
            behavior = new ThreeStageCompressingBottomSheetBehavior<V>();
            coordinatorParams.setBehavior(behavior);
        }
        if (!(behavior instanceof ThreeStageCompressingBottomSheetBehavior)) {
            return null;
        }
        return (ThreeStageCompressingBottomSheetBehavior<V>) behavior;
    }

    /**
     * Replaces the listener told about state changes and slides; null removes it.
     */
    public void setBottomSheetCallback(final OnStateChangedListener listener) {
        if (stateCallback != null) {
            removeBottomSheetCallback(stateCallback);
            stateCallback = null;
        }
        if (listener == null) {
            return;
        }
        stateCallback = new BottomSheetCallback() {
            @Override
            public void onStateChanged(View bottomSheet, int newState) {
                listener.onStateChanged(bottomSheet, newState);
            }

            @Override
            public void onSlide(View bottomSheet, float slideOffset) {
                listener.onSlide(bottomSheet, slideOffset);
            }
        };
        addBottomSheetCallback(stateCallback);
    }

    @Override
    public boolean onLayoutChild(CoordinatorLayout parent, V child, int layoutDirection) {
        int topMargin = 0;
        if (child.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            topMargin = Math.max(0, ((ViewGroup.MarginLayoutParams) child.getLayoutParams()).topMargin);
        }
        // Dragging and settling place the sheet at absolute offsets, so the top margin becomes the
        // highest offset.
        setExpandedOffset(topMargin);

        int parentHeight = parent.getHeight();
        int contentHeight = child.getMeasuredHeight();
        if (parentHeight > 0 && contentHeight > 0) {
            float ratio = Math.min(HALF_EXPANDED_RATIO, (float) contentHeight / parentHeight);
            if (getPeekHeight() > 0) {
                ratio = Math.max(ratio, (float) getPeekHeight() / parentHeight);
            }
            if (ratio > 0f && ratio < 1f) {
                setHalfExpandedRatio(ratio);
            }
        }

        boolean handled = super.onLayoutChild(parent, child, layoutDirection);

        // The parent lays the sheet out below its top margin and the resting offsets are added on
        // top of that; take the margin back out so layout agrees with dragging and settling.
        int state = getState();
        if (topMargin > 0 && (state == STATE_EXPANDED || state == STATE_HALF_EXPANDED
                || state == STATE_COLLAPSED || state == STATE_HIDDEN)) {
            ViewCompat.offsetTopAndBottom(child, -topMargin);
        }
        return handled;
    }
}
