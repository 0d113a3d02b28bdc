/*
 * UserInfoRequest sends a request whose answer is parsed into a UserInfo. It has a caller-chosen
 * method, URL and optional JSON body. A non-empty token adds a Bearer Authorization header on top
 * of the base headers. The builder makes the GET form, taking the token from the stored auth info
 * at build time.
 */
package com.valrorio.appviewer.requests;

import com.android.volley.Request;
import com.valrorio.appviewer.MeridianApplication;
import com.valrorio.appviewer.user.UserInfo;
import com.valrorio.appviewer.user.UserSession;
import com.valrorio.meridian.internal.util.Strings;
import com.valrorio.meridian.requests.MeridianRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/** A request answered with the user's profile JSON, sent with the given body and, given a token, as Bearer. */
public class UserInfoRequest extends MeridianRequest<UserInfo> {

    /**
     * Null or empty means no Authorization header is added.
     */
    private final String bearerToken;
    private final JSONObject body;

    public UserInfoRequest(int method, String url, String bearerToken, JSONObject body) {
        super(method, url);
        this.bearerToken = bearerToken;
        this.body = body;
    }

    @Override
    protected JSONObject getBody() {
        return body;
    }

    @Override
    protected Map<String, String> getHeaders() {
        // Copies the base headers into a new map, so adding the header does not change the map the
        // superclass returned.
        Map<String, String> headers = new HashMap<>(super.getHeaders());
        if (!Strings.isNullOrEmpty(bearerToken)) {
            headers.put("Authorization", "Bearer " + bearerToken);
        }
        return headers;
    }

    @Override
    protected UserInfo parse(JSONObject json) throws JSONException {
        return UserInfo.parse(json);
    }

    /** GET of the organization's user-info URL with the stored auth info's access token. */
    public static class Builder extends RequestBuilder<UserInfo> {
        private String userInfoUrl;

        public void setUserInfoUrl(String userInfoUrl) {
            this.userInfoUrl = userInfoUrl;
        }

        public UserInfoRequest build() {
            UserSession authInfo = MeridianApplication.getAuthInfo();
            // The token is read at build time, so a request built before a new login keeps the old
            // token; with no stored auth info the request goes without the header and with no
            // body.
            return withListeners(new UserInfoRequest(Request.Method.GET, userInfoUrl,
                    authInfo != null ? authInfo.getAccessToken() : null, null));
        }
    }
}
