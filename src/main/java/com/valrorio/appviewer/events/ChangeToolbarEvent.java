package com.valrorio.appviewer.events;

/** Asks the main screen for a toolbar style. */
public class ChangeToolbarEvent extends BaseEvent {

    public enum ToolbarStyle {
        SOLID,
        TRANSLUCENT_NO_TITLE,
        TRANSLUCENT_WITH_TITLE,
        NO_TOOLBAR
    }

    private final ToolbarStyle style;
    private boolean drawerIndicator;

    private ChangeToolbarEvent(ToolbarStyle style) {
        this.style = style;
    }

    public static ChangeToolbarEvent withStyle(ToolbarStyle style) {
        return new ChangeToolbarEvent(style);
    }

    public ToolbarStyle getStyle() {
        return style;
    }

    /** Whether the toolbar shows the drawer indicator again instead of the up arrow. */
    public boolean showsDrawerIndicator() {
        return drawerIndicator;
    }
}
