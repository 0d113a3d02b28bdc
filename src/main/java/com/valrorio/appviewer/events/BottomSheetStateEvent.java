package com.valrorio.appviewer.events;

/**
 * The bottom sheet reached a new state (BottomSheetBehavior numbering: 1 dragging, 2 settling,
 * 3 expanded, 4 collapsed, 5 hidden, 6 half-expanded).
 */
public class BottomSheetStateEvent extends BaseEvent {

    private final int state;

    private BottomSheetStateEvent(int state) {
        this.state = state;
    }

    public static BottomSheetStateEvent forState(int state) {
        return new BottomSheetStateEvent(state);
    }

    public int getState() {
        return state;
    }
}
