package com.valrorio.appviewer.requests;

import android.content.Context;

import com.android.volley.Request;
import com.valrorio.appviewer.user.UserSession;
import com.valrorio.meridian.internal.util.Strings;
import com.valrorio.meridian.requests.MeridianRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Signs a user in with username and password at the location's login URL:
 * POST {"username","password"}, answered with the session's tokens.
 */
public class LoginRequest extends MeridianRequest<UserSession> {

    private final String username;
    private final String password;

    private LoginRequest(String url, String username, String password) {
        super(Request.Method.POST, url);
        this.username = username;
        this.password = password;
    }

    @Override
    protected JSONObject getBody() {
        JSONObject body = new JSONObject();
        try {
            body.put("username", username != null ? username : "");
            body.put("password", password != null ? password : "");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return body;
    }

    /**
     * Null when the answer has no access token.
     */
    @Override
    protected UserSession parse(JSONObject json) throws JSONException {
        return UserSession.fromJson(json);
    }

    public static class Builder {
        private Context context;
        private String url;
        private String username;
        private String password;
        private MeridianRequest.Listener<UserSession> listener;
        private MeridianRequest.ErrorListener errorListener;

        public Builder context(Context context) {
            this.context = context;
            return this;
        }

        public Builder url(String url) {
            this.url = url;
            return this;
        }

        public Builder username(String username) {
            this.username = username;
            return this;
        }

        public Builder password(String password) {
            this.password = password;
            return this;
        }

        public Builder listener(MeridianRequest.Listener<UserSession> listener) {
            this.listener = listener;
            return this;
        }

        public Builder errorListener(MeridianRequest.ErrorListener errorListener) {
            this.errorListener = errorListener;
            return this;
        }

        public LoginRequest build() {
            if (context == null) {
                throw new IllegalStateException("LoginRequest needs a context");
            }
            if (Strings.isNullOrEmpty(url)) {
                throw new IllegalStateException("LoginRequest needs the login URL");
            }
            LoginRequest request = new LoginRequest(url, username, password);
            request.setListener(listener);
            request.setErrorListener(errorListener);
            return request;
        }
    }
}
