package com.valrorio.appviewer.events;

/** Asks the main screen to show a new toolbar title. */
public class ChangeTitleEvent extends BaseEvent {

    private String title;

    public String getTitle() {
        return title;
    }
}
