/*
 * Holds an organization parsed by fromJson from the organization object of an app's JSON. AppEntry
 * reads reuseUserInfo directly to answer canReuseUserInfo.
 */
package com.valrorio.appviewer.app;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Date;

/** An app's organization: {"id","name","user_info_url","terms_of_service","terms_updated_at","reuse_user_info"}. */
public class AppOrganization {

    private String id;
    private String name;
    private String userInfoUrl;
    private String termsOfService;
    private Date termsUpdatedAt;
    /**
     * Package-private so AppEntry can read it; false when the key is absent.
     */
    boolean reuseUserInfo;

    /**
     * String keys that are missing or JSON null become null fields rather than empty strings.
     */
    static AppOrganization fromJson(JSONObject json) throws JSONException {
        AppOrganization organization = new AppOrganization();
        organization.id = AppEntry.optString(json, "id");
        organization.name = AppEntry.optString(json, "name");
        organization.userInfoUrl = AppEntry.optString(json, "user_info_url");
        organization.termsOfService = AppEntry.optString(json, "terms_of_service");
        // isNull is also true for a missing key, so an absent or null value leaves the date null.
        // Otherwise the value is read as milliseconds since the epoch, and one that cannot be read
        // as a long throws JSONException.
        if (!json.isNull("terms_updated_at")) {
            organization.termsUpdatedAt = new Date(json.getLong("terms_updated_at"));
        }
        organization.reuseUserInfo = json.optBoolean("reuse_user_info");
        return organization;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getUserInfoUrl() {
        return userInfoUrl;
    }

    public String getTermsOfService() {
        return termsOfService;
    }

    /** Null when not known. */
    public Date getTermsUpdatedAt() {
        return termsUpdatedAt;
    }
}
