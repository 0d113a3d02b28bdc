package com.valrorio.appviewer.events;

/**
 * Session notifications. Posted itself, it is the restart event: the application relaunches the
 * startup screen, first resetting the editor token when asked, and opens the given data link.
 */
public class SessionEvents extends BaseEvent {

    private static final SessionEvents INSTANCE = new SessionEvents(false, null);

    private final boolean resetToken;
    private final String data;

    private SessionEvents(boolean resetToken, String data) {
        this.resetToken = resetToken;
        this.data = data;
    }

    /**
     * A restart that keeps the editor token and opens no link.
     */
    public static SessionEvents restart() {
        return new SessionEvents(false, null);
    }

    /**
     * A restart that resets the editor token when resetToken is set and then opens data (a URI
     * string; null or empty opens none).
     */
    public static SessionEvents restart(boolean resetToken, String data) {
        return new SessionEvents(resetToken, data);
    }

    public static SessionEvents getInstance() {
        return INSTANCE;
    }

    /**
     * Tells every subscriber that the user is logged out.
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
