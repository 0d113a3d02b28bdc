package com.valrorio.appviewer.events;

/** Asks the main screen to fade its toolbar background; 0 is transparent, 1 opaque. */
public class ChangeToolbarAlphaEvent extends BaseEvent {

    private float alpha;

    public float getAlpha() {
        return alpha;
    }
}
