/*
 * SsoInfo turns one JSON configuration object into read-only values. fromJson is the only way to
 * fill it: a field whose key is missing or JSON null stays null. saved_at is read as epoch
 * milliseconds.
 */
package com.valrorio.appviewer.models;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Date;

/** An SSO configuration: OpenID client, endpoints, profile exchange URL and session tag; saved_at set by the prefs. */
public class SsoInfo {

    private String clientId;
    private String authorizationEndpoint;
    private String tokenEndpoint;
    private String exchangeUrl;
    private String userInfoUrl;
    private String sessionTag;
    /**
     * Null unless the JSON held a non-null saved_at.
     */
    private Date savedAt;

    public static SsoInfo fromJson(JSONObject json) throws JSONException {
        SsoInfo info = new SsoInfo();
        info.clientId = optString(json, "client_id");
        info.authorizationEndpoint = optString(json, "authorization_endpoint");
        info.tokenEndpoint = optString(json, "token_endpoint");
        info.exchangeUrl = optString(json, "exchange_url");
        info.userInfoUrl = optString(json, "user_info_url");
        info.sessionTag = optString(json, "session_tag");
        if (!json.isNull("saved_at")) {
            // Date(long) takes milliseconds since the epoch; a value that is not a number makes
            // getLong throw JSONException.
            info.savedAt = new Date(json.getLong("saved_at"));
        }
        return info;
    }

    private static String optString(JSONObject json, String key) {
        // isNull is true for both a missing key and JSON null, giving null. Other values come back
        // as text, e.g. a number 5 gives "5".
        return json.isNull(key) ? null : json.optString(key);
    }

    public String getClientId() {
        return clientId;
    }

    public String getAuthorizationEndpoint() {
        return authorizationEndpoint;
    }

    public String getTokenEndpoint() {
        return tokenEndpoint;
    }

    public String getExchangeUrl() {
        return exchangeUrl;
    }

    public String getUserInfoUrl() {
        return userInfoUrl;
    }

    public String getSessionTag() {
        return sessionTag;
    }

    /** Null when it was never stored. */
    public Date getSavedAt() {
        return savedAt;
    }

    @Override
    public String toString() {
        // Prints only three fields; the endpoints and session tag are left out.
        return "SsoInfo{clientId='" + clientId + "', exchangeUrl='" + exchangeUrl + "', userInfoUrl='" + userInfoUrl + "'}";
    }
}
