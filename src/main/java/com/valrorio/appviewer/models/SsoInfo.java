package com.valrorio.appviewer.models;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Date;

/**
 * A single sign-on configuration: the OpenID client and the provider's endpoints, the URL the
 * access token is exchanged at for the user's profile, and the tag of the Meridian session.
 * saved_at is only written when it is set (it records when the prefs stored it).
 */
public class SsoInfo {

    private String id;
    private String clientId;
    private String authorizationEndpoint;
    private String tokenEndpoint;
    private String exchangeUrl;
    private String userInfoUrl;
    private String sessionTag;
    private Date savedAt;

    private SsoInfo() {
    }

    public static SsoInfo fromJson(JSONObject json) throws JSONException {
        SsoInfo info = new SsoInfo();
        info.id = optString(json, "id");
        info.clientId = optString(json, "client_id");
        info.authorizationEndpoint = optString(json, "authorization_endpoint");
        info.tokenEndpoint = optString(json, "token_endpoint");
        info.exchangeUrl = optString(json, "exchange_url");
        info.userInfoUrl = optString(json, "user_info_url");
        info.sessionTag = optString(json, "session_tag");
        if (json.has("saved_at") && !json.isNull("saved_at")) {
            info.savedAt = new Date(json.getLong("saved_at"));
        }
        return info;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("id", id);
            json.put("client_id", clientId);
            json.put("authorization_endpoint", authorizationEndpoint);
            json.put("token_endpoint", tokenEndpoint);
            json.put("exchange_url", exchangeUrl);
            json.put("user_info_url", userInfoUrl);
            json.put("session_tag", sessionTag);
            if (savedAt != null) {
                json.put("saved_at", savedAt.getTime());
            }
        } catch (JSONException e) {
            // put only throws for a null key or a non-finite number, neither of which occurs here.
            throw new IllegalStateException(e);
        }
        return json;
    }

    /**
     * Null for a missing key or a JSON null.
     */
    private static String optString(JSONObject json, String key) {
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

    /**
     * When the prefs stored this configuration; null when it was never stored.
     */
    public Date getSavedAt() {
        return savedAt;
    }

    public void setSavedAt(Date savedAt) {
        this.savedAt = savedAt;
    }

    @Override
    public String toString() {
        return "SsoInfo{" +
                "id='" + id + '\'' +
                ", clientId='" + clientId + '\'' +
                ", authorizationEndpoint='" + authorizationEndpoint + '\'' +
                ", tokenEndpoint='" + tokenEndpoint + '\'' +
                ", exchangeUrl='" + exchangeUrl + '\'' +
                ", userInfoUrl='" + userInfoUrl + '\'' +
                ", sessionTag='" + sessionTag + '\'' +
                ", savedAt=" + savedAt +
                '}';
    }
}
