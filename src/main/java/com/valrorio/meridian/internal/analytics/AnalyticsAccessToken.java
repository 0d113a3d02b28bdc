package com.valrorio.meridian.internal.analytics;

import org.json.JSONException;
import org.json.JSONObject;

/** The token that authorizes sending analytics events: {"access_token","expires_in"}. */
public class AnalyticsAccessToken {

    private final String accessToken;

    private AnalyticsAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    /** Throws when the answer has no access token. */
    public static AnalyticsAccessToken fromJson(JSONObject json) throws JSONException {
        String token = json.getString("access_token");
        if (token.isEmpty()) {
            throw new JSONException("Empty analytics access token");
        }
        return new AnalyticsAccessToken(token);
    }

    public String getAccessToken() {
        return accessToken;
    }
}
