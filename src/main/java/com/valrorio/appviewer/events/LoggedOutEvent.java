package com.valrorio.appviewer.events;

/** Posted once the user is logged out. */
public class LoggedOutEvent extends BaseEvent {
}
