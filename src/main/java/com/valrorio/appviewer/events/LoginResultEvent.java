package com.valrorio.appviewer.events;

/** Outcome of the location-sharing login that follows a LoginRequest. */
public class LoginResultEvent extends BaseEvent {

    public static LoginResultEvent create(boolean success) {
        return new LoginResultEvent();
    }
}
