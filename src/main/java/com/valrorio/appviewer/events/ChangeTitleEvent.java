package com.valrorio.appviewer.events;

/**
 * Asks the main screen to show a new toolbar title.
 */
public class ChangeTitleEvent extends BaseEvent {

    private final String title;

    private ChangeTitleEvent(String title) {
        this.title = title;
    }

    public static ChangeTitleEvent of(String title) {
        return new ChangeTitleEvent(title);
    }

    public String getTitle() {
        return title;
    }
}
