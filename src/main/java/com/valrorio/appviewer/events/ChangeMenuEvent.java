package com.valrorio.appviewer.events;

/** Asks the main screen to rebuild its menu, or with searchOnly just to expand or collapse the search view. */
public class ChangeMenuEvent extends BaseEvent {

    private boolean searchExpanded;
    private boolean searchOnly;

    public boolean isSearchExpanded() {
        return searchExpanded;
    }

    public boolean isSearchOnly() {
        return searchOnly;
    }
}
