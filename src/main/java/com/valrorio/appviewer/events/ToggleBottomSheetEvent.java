package com.valrorio.appviewer.events;

/** Asks the owner of the bottom sheet content to show or hide it. */
public class ToggleBottomSheetEvent extends BaseEvent {
}
