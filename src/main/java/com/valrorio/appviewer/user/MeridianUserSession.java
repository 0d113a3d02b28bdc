/*
 * Serializable holder for a session id, username and token, all set once by the constructor and
 * read back only through getters.
 */
package com.valrorio.appviewer.user;

import java.io.Serializable;

/**
 * This class represents the Meridian session.
 */
public class MeridianUserSession implements Serializable {

    private String sessionId;
    private String username;
    private String token;

    private boolean isAdmin;

    public MeridianUserSession(String sessionId, String username, String token) {
        this.sessionId = sessionId;
        this.username = username;
        this.token = token;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getUsername() {
        return username;
    }

    public String getToken() {
        return token;
    }

    @Override
    public String toString() {
        // Only the session id and the admin flag are printed; the username and token are left out
        // of the string.
        return "MeridianUserSession{" +
                "sessionId='" + sessionId + '\'' +
                ", isAdmin=" + isAdmin +
                '}';
    }
}
