/*
 * A value event holding a reset-token flag and a data string. restart() and getInstance() both
 * carry false and null: the first makes a new object per call, the second returns one shared
 * instance. notifyLoggedOut posts a separate LoggedOutEvent, not this object.
 */
package com.valrorio.appviewer.events;

/** Posted, restarts the app at the startup screen (resetting the editor token if asked) with the data link. */
public class SessionEvents extends BaseEvent {

    private static final SessionEvents INSTANCE = new SessionEvents(false, null);

    private final boolean resetToken;
    private final String data;

    private SessionEvents(boolean resetToken, String data) {
        this.resetToken = resetToken;
        this.data = data;
    }

    /**
     * Carries the same values as INSTANCE but returns a fresh object on each call.
     */
    public static SessionEvents restart() {
        return new SessionEvents(false, null);
    }

    public static SessionEvents restart(boolean resetToken, String data) {
        return new SessionEvents(resetToken, data);
    }

    public static SessionEvents getInstance() {
        return INSTANCE;
    }

    /**
     * Posts a new LoggedOutEvent on the default bus; this event's own fields play no part.
     */
    public void notifyLoggedOut() {
        new LoggedOutEvent().post();
    }

    public boolean shouldResetToken() {
        return resetToken;
    }

    public String getData() {
        return data;
    }
}
