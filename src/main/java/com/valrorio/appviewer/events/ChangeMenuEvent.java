package com.valrorio.appviewer.events;

/**
 * Asks the main screen to update its options menu. With searchOnly, only the search view is
 * touched: it is expanded when searchExpanded is set. Without it, the whole menu is rebuilt.
 */
public class ChangeMenuEvent extends BaseEvent {

    private final boolean searchExpanded;
    private final boolean searchOnly;

    private ChangeMenuEvent(boolean searchExpanded, boolean searchOnly) {
        this.searchExpanded = searchExpanded;
        this.searchOnly = searchOnly;
    }

    public static ChangeMenuEvent of(boolean searchExpanded, boolean searchOnly) {
        return new ChangeMenuEvent(searchExpanded, searchOnly);
    }

    public boolean isSearchExpanded() {
        return searchExpanded;
    }

    public boolean isSearchOnly() {
        return searchOnly;
    }
}
