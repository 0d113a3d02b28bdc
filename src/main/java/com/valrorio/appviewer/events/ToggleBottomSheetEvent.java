package com.valrorio.appviewer.events;

/**
 * Asks whoever owns the bottom sheet content (e.g. the map screen) to show or hide it; posted when
 * the toolbar's dropdown is tapped.
 */
public class ToggleBottomSheetEvent extends BaseEvent {
}
