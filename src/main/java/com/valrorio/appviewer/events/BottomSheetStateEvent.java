package com.valrorio.appviewer.events;

/** The bottom sheet reached a new state (BottomSheetBehavior numbering). */
public class BottomSheetStateEvent extends BaseEvent {

    public static BottomSheetStateEvent forState(int state) {
        return new BottomSheetStateEvent();
    }
}
