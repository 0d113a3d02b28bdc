package com.valrorio.appviewer.events;

/**
 * Asks the main screen for a toolbar style, and optionally for the drawer indicator (instead of
 * the up arrow).
 */
public class ChangeToolbarEvent extends BaseEvent {

    public enum ToolbarStyle {
        SOLID,
        TRANSLUCENT_NO_TITLE,
        TRANSLUCENT_WITH_TITLE,
        NO_TOOLBAR
    }

    private final ToolbarStyle style;
    private final boolean drawerIndicator;

    private ChangeToolbarEvent(ToolbarStyle style, boolean drawerIndicator) {
        this.style = style;
        this.drawerIndicator = drawerIndicator;
    }

    /**
     * Leaves the drawer indicator as it is.
     */
    public static ChangeToolbarEvent withStyle(ToolbarStyle style) {
        return new ChangeToolbarEvent(style, false);
    }

    /**
     * With showDrawerIndicator the toolbar shows the drawer indicator again.
     */
    public static ChangeToolbarEvent withStyle(ToolbarStyle style, boolean showDrawerIndicator) {
        return new ChangeToolbarEvent(style, showDrawerIndicator);
    }

    public ToolbarStyle getStyle() {
        return style;
    }

    public boolean showsDrawerIndicator() {
        return drawerIndicator;
    }
}
