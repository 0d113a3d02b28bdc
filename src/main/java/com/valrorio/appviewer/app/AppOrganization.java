package com.valrorio.appviewer.app;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Date;

/**
 * The organization an app belongs to: {"id","name","user_info_url","terms_of_service",
 * "terms_updated_at" (millis),"reuse_user_info"}.
 */
public class AppOrganization {

    private String id;
    private String name;
    private String userInfoUrl;
    private String termsOfService;
    private Date termsUpdatedAt;
    private boolean reuseUserInfo;

    public AppOrganization() {
    }

    static AppOrganization fromJson(JSONObject json) throws JSONException {
        AppOrganization organization = new AppOrganization();
        organization.id = AppEntry.optString(json, "id");
        organization.name = AppEntry.optString(json, "name");
        organization.userInfoUrl = AppEntry.optString(json, "user_info_url");
        organization.termsOfService = AppEntry.optString(json, "terms_of_service");
        if (!json.isNull("terms_updated_at")) {
            organization.termsUpdatedAt = new Date(json.getLong("terms_updated_at"));
        }
        organization.reuseUserInfo = json.optBoolean("reuse_user_info", false);
        return organization;
    }

    JSONObject toJsonObject() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", id);
        json.put("name", name);
        json.put("user_info_url", userInfoUrl);
        json.put("terms_of_service", termsOfService);
        if (termsUpdatedAt != null) {
            json.put("terms_updated_at", termsUpdatedAt.getTime());
        }
        json.put("reuse_user_info", reuseUserInfo);
        return json;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * Where the user's profile is fetched with the user's access token.
     */
    public String getUserInfoUrl() {
        return userInfoUrl;
    }

    public String getTermsOfService() {
        return termsOfService;
    }

    /**
     * When the terms of service last changed; null when not known.
     */
    public Date getTermsUpdatedAt() {
        return termsUpdatedAt;
    }

    boolean canReuseUserInfo() {
        return reuseUserInfo;
    }
}
