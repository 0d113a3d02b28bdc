/*
 * LoginRequest posts a username and password as a JSON body. It turns the answer into a
 * UserSession. Its builder collects the URL, credentials and listeners through fluent-named
 * setters. The request body is fixed when build creates the request.
 */
package com.valrorio.appviewer.requests;

import android.content.Context;

import com.android.volley.Request;
import com.valrorio.appviewer.user.UserSession;
import com.valrorio.meridian.requests.MeridianRequest;

import org.json.JSONException;
import org.json.JSONObject;

/** Signs a user in at the location's login URL: POST {"username","password"}, answered with the session's tokens. */
public class LoginRequest extends MeridianRequest<UserSession> {

    /**
     * Filled once in the constructor and returned unchanged by getBody.
     */
    private final JSONObject body = new JSONObject();

    private LoginRequest(String url, String username, String password) {
        super(Request.Method.POST, url);
        try {
            // Null credentials are sent as empty strings, so the body always has both keys.
            body.put("username", username != null ? username : "").put("password", password != null ? password : "");
        } catch (JSONException e) {
            // put cannot fail for these literal keys and string values; the checked exception is
            // rethrown unchecked so the constructor need not declare it.
            throw new IllegalStateException(e);
        }
    }

    @Override
    protected JSONObject getBody() {
        return body;
    }

    /** Null when the answer has no access token. */
    @Override
    protected UserSession parse(JSONObject json) {
        // Maps the whole answer; per its comment, the result is null when no access token came
        // back.
        return UserSession.fromJson(json);
    }

    public static class Builder extends RequestBuilder<UserSession> {
        private String url;
        private String username;
        private String password;

        public void context(Context context) {
        }

        public void url(String url) {
            this.url = url;
        }

        public void username(String username) {
            this.username = username;
        }

        public void password(String password) {
            this.password = password;
        }

        public void listener(MeridianRequest.Listener<UserSession> listener) {
            // Delegates to the base builder so withListeners attaches it at build time.
            setListener(listener);
        }

        public void errorListener(MeridianRequest.ErrorListener errorListener) {
            setErrorListener(errorListener);
        }

        public LoginRequest build() {
            // Credentials and listeners must be set before this call; later setter calls do not
            // reach an already built request.
            return withListeners(new LoginRequest(url, username, password));
        }
    }
}
