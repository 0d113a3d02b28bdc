package com.valrorio.appviewer.events;

/** Outcome of the location-sharing login that follows a LoginRequest. */
public class LoginResultEvent extends BaseEvent {

    private final boolean success;

    private LoginResultEvent(boolean success) {
        this.success = success;
    }

    public static LoginResultEvent create(boolean success) {
        return new LoginResultEvent(success);
    }

    public boolean isSuccess() {
        return success;
    }
}
