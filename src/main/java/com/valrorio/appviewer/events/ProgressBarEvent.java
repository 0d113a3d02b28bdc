package com.valrorio.appviewer.events;

/** Shows or hides the main screen's progress bar. */
public class ProgressBarEvent extends BaseEvent {

    private boolean visible;

    public boolean isVisible() {
        return visible;
    }
}
