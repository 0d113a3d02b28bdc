package com.valrorio.appviewer.events;

/**
 * Asks the main screen to collapse its search view and move the focus away from it.
 */
public class CollapseSearchViewEvent extends BaseEvent {
}
