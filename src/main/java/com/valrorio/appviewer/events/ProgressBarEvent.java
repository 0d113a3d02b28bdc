package com.valrorio.appviewer.events;

/**
 * Shows or hides the main screen's loading progress bar.
 */
public class ProgressBarEvent extends BaseEvent {

    private final boolean visible;

    private ProgressBarEvent(boolean visible) {
        this.visible = visible;
    }

    public static ProgressBarEvent of(boolean visible) {
        return new ProgressBarEvent(visible);
    }

    public boolean isVisible() {
        return visible;
    }
}
