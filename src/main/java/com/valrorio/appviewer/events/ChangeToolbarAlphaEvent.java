package com.valrorio.appviewer.events;

/**
 * Asks the main screen to fade its toolbar background; 0 is transparent, 1 is opaque.
 */
public class ChangeToolbarAlphaEvent extends BaseEvent {

    private final float alpha;

    private ChangeToolbarAlphaEvent(float alpha) {
        this.alpha = alpha;
    }

    /**
     * Values outside 0..1 are clamped to that range.
     */
    public static ChangeToolbarAlphaEvent of(float alpha) {
        return new ChangeToolbarAlphaEvent(Math.max(0f, Math.min(1f, alpha)));
    }

    public float getAlpha() {
        return alpha;
    }
}
