package com.valrorio.appviewer.events;

/** Asks the application to log the user in to location sharing; the empty request replays the stored user's login. */
public class LoginRequest extends BaseEvent {

    private static final LoginRequest EMPTY = new LoginRequest(null, null);

    private final String login;
    private final String password;

    private LoginRequest(String login, String password) {
        this.login = login;
        this.password = password;
    }

    public static LoginRequest create(String login, String password) {
        return new LoginRequest(login, password);
    }

    public static LoginRequest getInstance() {
        return EMPTY;
    }

    public String getLogin() {
        return login;
    }

    public String getPassword() {
        return password;
    }
}
