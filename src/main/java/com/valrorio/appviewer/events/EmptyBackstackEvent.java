package com.valrorio.appviewer.events;

/** Asks the main screen to drop the account or profile flow from its back stack. */
public class EmptyBackstackEvent extends BaseEvent {
}
