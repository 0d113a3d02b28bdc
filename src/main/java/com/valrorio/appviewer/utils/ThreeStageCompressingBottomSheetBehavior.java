/*
 * Extends the material bottom sheet with fit-to-contents turned off, so it has collapsed,
 * half-expanded and expanded rest positions. On every layout it takes the sheet's top margin as
 * the expanded offset and sizes the half-expanded ratio from the content height. It then lets the
 * base class place the sheet and shifts a resting sheet up by the margin. A callback set through
 * setBottomSheetCallback is wrapped as a BottomSheetCallback, and only one is kept at a time.
 */
package com.valrorio.appviewer.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ViewCompat;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

/** Collapsed, half expanded (no taller than a short sheet) or expanded up to the sheet's top margin. */
public class ThreeStageCompressingBottomSheetBehavior<V extends View> extends BottomSheetBehavior<V> {

    public interface OnStateChangedListener {
        void onStateChanged(View bottomSheet, int newState);

        void onSlide(View bottomSheet, float slideOffset);
    }

    /**
     * The wrapper currently added to the base class, kept so it can be removed.
     */
    private BottomSheetCallback stateCallback;

    public ThreeStageCompressingBottomSheetBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
        // With fit-to-contents on, the base class skips the half-expanded state.
        setFitToContents(false);
    }

    /** The behavior the sheet view's layout gives it. */
    @SuppressWarnings("unchecked")
    public static <V extends View> ThreeStageCompressingBottomSheetBehavior<V> from(V view) {
        // Returns null when the view has no behavior. A ClassCastException occurs if the layout
        // params are not CoordinatorLayout params or the behavior is another type.
        return (ThreeStageCompressingBottomSheetBehavior<V>) ((CoordinatorLayout.LayoutParams) view.getLayoutParams()).getBehavior();
    }

    /** Replaces the listener; null removes it. */
    public void setBottomSheetCallback(final OnStateChangedListener listener) {
        if (stateCallback != null) {
            removeBottomSheetCallback(stateCallback);
            stateCallback = null;
        }
        if (listener != null) {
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
    }

    @Override
    public boolean onLayoutChild(CoordinatorLayout parent, V child, int layoutDirection) {
        // A negative margin counts as zero.
        int topMargin = Math.max(0, ((ViewGroup.MarginLayoutParams) child.getLayoutParams()).topMargin);
        setExpandedOffset(topMargin);
        int parentHeight = parent.getHeight();
        int contentHeight = child.getMeasuredHeight();
        if (parentHeight > 0 && contentHeight > 0) {
            // The content's share of the parent, at most 0.5, and never below the peek height's
            // share. With parent 2000, content 600 and peek 200, the ratio is max(min(0.5, 0.3),
            // 0.1) = 0.3. With content 1800 it is 0.5.
            float ratio = Math.max(Math.min(0.5f, (float) contentHeight / parentHeight), (float) getPeekHeight() / parentHeight);
            // A peek height at least as tall as the parent gives a ratio of 1 or more, which the
            // base class does not accept as a half-expanded ratio.
            if (ratio < 1f) {
                setHalfExpandedRatio(ratio);
            }
        }
        boolean handled = super.onLayoutChild(parent, child, layoutDirection);
        // Layout puts the sheet below its top margin plus the resting offset; take the margin back out.
        if (topMargin > 0 && getState() > STATE_SETTLING) {
            ViewCompat.offsetTopAndBottom(child, -topMargin);
        }
        return handled;
    }
}
