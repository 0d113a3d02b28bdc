package com.valrorio.appviewer.events;

/**
 * Posted once the user is logged out; the application clears its stored auth and user, and the
 * main screen finishes and restarts the app.
 */
public class LoggedOutEvent extends BaseEvent {
}
