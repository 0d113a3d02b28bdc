package com.valrorio.appviewer.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.valrorio.appviewer.app.AppOrganization;
import com.valrorio.appviewer.models.Link;
import com.valrorio.appviewer.models.SsoInfo;
import com.valrorio.appviewer.user.MeridianUserSession;
import com.valrorio.appviewer.user.UserInfo;
import com.valrorio.appviewer.user.UserSession;
import com.valrorio.appviewer.utils.log.WhitelabelLogger;
import com.valrorio.meridian.internal.util.Strings;
import com.valrorio.meridian.locationsharing.User;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.openid.appauth.AuthState;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every setting of the app, kept in the "whitelabel" SharedPreferences. Objects are stored as JSON
 * strings; a value that no longer parses reads as absent.
 */
public final class WhitelabelPrefsManager {

    private static final WhitelabelLogger LOG = WhitelabelLogger.getLogger("WhitelabelPrefsManager");

    private static final String PREFS_NAME = "whitelabel";

    private static final String KEY_ENVIRONMENT = "environment";
    private static final String KEY_API_BASE_URI = "api_base_uri";
    private static final String KEY_SESSION_ACTIVE = "session_active";
    private static final String KEY_AUTH_INFO = "auth_info";
    private static final String KEY_AUTH_STATE = "auth_state";
    private static final String KEY_USER_INFO = "user_info";
    private static final String KEY_LOGIN_HINT = "login_hint";
    private static final String KEY_USER_SESSION = "user_session";
    private static final String KEY_FRIENDS_USER = "friends_user";
    private static final String KEY_SHARING_LOCATION = "sharing_location";
    private static final String KEY_SSO_INFO = "sso_info";
    private static final String KEY_CURRENT_APP = "current_app";
    private static final String KEY_PREVIOUS_APP = "previous_app";
    private static final String KEY_LOCATION_USER_KEYS = "location_user_keys";
    private static final String KEY_LAST_USER_KEY = "last_user_key";
    private static final String KEY_TERMS_ACCEPTED_AT = "terms_accepted_at_";
    private static final String KEY_PRIMED = "primed";
    private static final String KEY_PENDING_LINK = "pending_link";
    private static final String KEY_LOGIN_REDIRECT = "login_redirect";

    private static WhitelabelPrefsManager instance;

    private final SharedPreferences prefs;

    /**
     * The servers of each environment: the Meridian API and the tags service.
     */
    public enum Environment {
        PRODUCTION("https://api.example/api/", "https://tags.example/"),
        PRODUCTION_EU("https://eu.api.example/api/", "https://eu.tags.example/"),
        STAGING("https://staging.api.example/api/", "https://staging.tags.example/"),
        STAGING_EU("https://staging-eu.api.example/api/", "https://staging-eu.tags.example/");

        private final String apiBaseUri;
        private final String tagsBaseUri;

        Environment(String apiBaseUri, String tagsBaseUri) {
            this.apiBaseUri = apiBaseUri;
            this.tagsBaseUri = tagsBaseUri;
        }

        public String getApiBaseUri() {
            return apiBaseUri;
        }

        public String getTagsBaseUri() {
            return tagsBaseUri;
        }
    }

    private WhitelabelPrefsManager(Context context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Each call binds the manager to the given context's preferences, replacing an earlier one.
     */
    public static void init(Context context) {
        instance = new WhitelabelPrefsManager(context.getApplicationContext() != null ? context.getApplicationContext() : context);
    }

    public static WhitelabelPrefsManager getInstance() {
        if (instance == null) {
            throw new IllegalStateException("WhitelabelPrefsManager.init must run first");
        }
        return instance;
    }

    // Environment ********************************************************************************

    /**
     * The raw stored environment name, or null when none was ever chosen.
     */
    public String getStoredEnvironment() {
        return prefs.getString(KEY_ENVIRONMENT, null);
    }

    public void setEnvironment(Environment environment) {
        putString(KEY_ENVIRONMENT, environment != null ? environment.name() : null);
    }

    /**
     * The stored environment; PRODUCTION when none (or an unknown one) is stored.
     */
    public Environment getEnvironment() {
        String stored = getStoredEnvironment();
        if (!Strings.isNullOrEmpty(stored)) {
            try {
                return Environment.valueOf(stored);
            } catch (IllegalArgumentException e) {
                LOG.warn("Unknown stored environment %s", stored);
            }
        }
        return Environment.PRODUCTION;
    }

    /**
     * Staging environments are the development ones.
     */
    public boolean isDevelopmentMode() {
        Environment environment = getEnvironment();
        return environment == Environment.STAGING || environment == Environment.STAGING_EU;
    }

    /**
     * The stored API base URI when one is set, else the environment's. It always ends in '/'.
     */
    public String getApiBaseUri() {
        String stored = prefs.getString(KEY_API_BASE_URI, null);
        return !Strings.isNullOrEmpty(stored) ? stored : getEnvironment().getApiBaseUri();
    }

    /**
     * Overrides the environment's API base URI; null or empty goes back to the environment's.
     */
    public void setApiBaseUri(String uri) {
        if (Strings.isNullOrEmpty(uri)) {
            putString(KEY_API_BASE_URI, null);
        } else {
            putString(KEY_API_BASE_URI, uri.endsWith("/") ? uri : uri + "/");
        }
    }

    public String getTagsBaseUri() {
        return getEnvironment().getTagsBaseUri();
    }

    // Session ************************************************************************************

    public void setSessionActive(boolean active) {
        prefs.edit().putBoolean(KEY_SESSION_ACTIVE, active).apply();
    }

    public boolean isSessionActive() {
        return prefs.getBoolean(KEY_SESSION_ACTIVE, false);
    }

    /**
     * Never null: without a stored session this is an empty one (no access token).
     */
    public UserSession getAuthInfo() {
        JSONObject o = readJson(KEY_AUTH_INFO);
        UserSession.UserSessionBuilder builder = new UserSession.UserSessionBuilder();
        if (o != null) {
            builder.accessToken(o.optString("access_token", null))
                    .refreshToken(o.optString("refresh_token", null))
                    .expiresAt(o.optLong("expires_at", 0L))
                    .expiresIn(o.optInt("expires_in", 0));
        }
        return builder.build();
    }

    /**
     * A null session clears the stored one.
     */
    public void setAuthInfo(UserSession session) {
        if (session == null) {
            clearAuthInfo();
            return;
        }
        try {
            JSONObject o = new JSONObject();
            o.putOpt("access_token", session.getAccessToken());
            o.putOpt("refresh_token", session.getRefreshToken());
            o.put("expires_at", session.getExpiresAt());
            o.put("expires_in", session.getExpiresIn());
            putString(KEY_AUTH_INFO, o.toString());
        } catch (JSONException e) {
            LOG.error("Could not store the auth info", e);
        }
    }

    public void clearAuthInfo() {
        putString(KEY_AUTH_INFO, null);
    }

    /**
     * The stored AppAuth state, or null when none is stored or it does not parse.
     */
    public AuthState getAuthState() {
        String json = prefs.getString(KEY_AUTH_STATE, null);
        if (Strings.isNullOrEmpty(json)) {
            return null;
        }
        try {
            return AuthState.jsonDeserialize(json);
        } catch (JSONException e) {
            LOG.warn("Stored auth state does not parse", e);
            return null;
        }
    }

    /**
     * A null state clears the stored one.
     */
    public void setAuthState(AuthState authState) {
        putString(KEY_AUTH_STATE, authState != null ? authState.jsonSerializeString() : null);
    }

    /**
     * The Meridian session, or null when none is stored.
     */
    public MeridianUserSession getUserSession() {
        JSONObject o = readJson(KEY_USER_SESSION);
        if (o == null) {
            return null;
        }
        return new MeridianUserSession(o.optString("session_id", null), o.optString("username", null), o.optString("token", null));
    }

    /**
     * A null session clears the stored one.
     */
    public void setUserSession(MeridianUserSession session) {
        if (session == null) {
            putString(KEY_USER_SESSION, null);
            return;
        }
        try {
            JSONObject o = new JSONObject();
            o.putOpt("session_id", session.getSessionId());
            o.putOpt("username", session.getUsername());
            o.putOpt("token", session.getToken());
            putString(KEY_USER_SESSION, o.toString());
        } catch (JSONException e) {
            LOG.error("Could not store the user session", e);
        }
    }

    // User info **********************************************************************************

    /**
     * The signed-in user's profile, or null when none is stored.
     */
    public UserInfo getUserInfo() {
        JSONObject o = readJson(KEY_USER_INFO);
        if (o == null) {
            return null;
        }
        try {
            return UserInfo.parse(o);
        } catch (JSONException e) {
            LOG.warn("Stored user info does not parse", e);
            return null;
        }
    }

    /**
     * Stores the profile in the profile JSON shape UserInfo.parse reads. The user's email (or
     * subject) is also kept as the login hint for the next sign-in, which clearUserInfo keeps.
     */
    public void setUserInfo(UserInfo userInfo) {
        if (userInfo == null) {
            clearUserInfo();
            return;
        }
        try {
            JSONObject o = new JSONObject();
            o.putOpt("name", userInfo.getName());
            o.putOpt("email", userInfo.getEmail());
            o.put("image", userInfo.getImageUrl() != null ? userInfo.getImageUrl() : "");
            o.putOpt("badge", userInfo.getBadge());
            o.putOpt("info", userInfo.getInfo());
            JSONArray links = new JSONArray();
            if (userInfo.getLinks() != null) {
                for (Link link : userInfo.getLinks()) {
                    JSONObject linkJson = linkToProfileJson(link);
                    if (linkJson != null) {
                        links.put(linkJson);
                    }
                }
            }
            o.put("links", links);
            putString(KEY_USER_INFO, o.toString());
        } catch (JSONException e) {
            LOG.error("Could not store the user info", e);
        }

        if (!Strings.isNullOrEmpty(userInfo.getEmail())) {
            putString(KEY_LOGIN_HINT, userInfo.getEmail());
        }
    }

    /**
     * A profile link in the form UserInfo.parse reads back: a web link keeps its URL, a placemark
     * link becomes "placemark/ID" and a page link "pages/ID".
     */
    private static JSONObject linkToProfileJson(Link link) throws JSONException {
        if (link == null) {
            return null;
        }
        JSONObject o = new JSONObject();
        o.put("title", link.getTitle() != null ? link.getTitle() : "");
        if (!Strings.isNullOrEmpty(link.getUrl())) {
            o.put("link", link.getUrl());
        } else if (link.getKind() == Link.Kind.PLACEMARK) {
            String placemarkId = !Strings.isNullOrEmpty(link.getPlacemarkId()) ? link.getPlacemarkId() : link.getId();
            if (Strings.isNullOrEmpty(placemarkId)) {
                return null;
            }
            o.put("link", "placemark/" + placemarkId);
        } else if (!Strings.isNullOrEmpty(link.getId())) {
            o.put("link", "pages/" + link.getId());
        } else {
            return null;
        }
        return o;
    }

    public void clearUserInfo() {
        putString(KEY_USER_INFO, null);
    }

    /**
     * The identifier of the last signed-in user, offered to the SSO provider; null when none.
     */
    public String getLoginHint() {
        return prefs.getString(KEY_LOGIN_HINT, null);
    }

    // SSO ****************************************************************************************

    /**
     * The stored SSO configuration with the time it was saved, or null when none is stored.
     */
    public SsoInfo getSsoInfo() {
        JSONObject o = readJson(KEY_SSO_INFO);
        if (o == null) {
            return null;
        }
        try {
            return SsoInfo.fromJson(o);
        } catch (Exception e) {
            LOG.warn("Stored SSO info does not parse", e);
            return null;
        }
    }

    /**
     * Stores the SSO configuration together with the current time as its save time. A null info
     * clears the stored one.
     */
    public void setSsoInfo(SsoInfo ssoInfo) {
        if (ssoInfo == null) {
            putString(KEY_SSO_INFO, null);
            return;
        }
        try {
            JSONObject o = new JSONObject();
            o.putOpt("client_id", ssoInfo.getClientId());
            o.putOpt("authorization_endpoint", ssoInfo.getAuthorizationEndpoint());
            o.putOpt("token_endpoint", ssoInfo.getTokenEndpoint());
            o.putOpt("exchange_url", ssoInfo.getExchangeUrl());
            o.putOpt("user_info_url", ssoInfo.getUserInfoUrl());
            o.putOpt("session_tag", ssoInfo.getSessionTag());
            o.put("saved_at", System.currentTimeMillis());
            putString(KEY_SSO_INFO, o.toString());
        } catch (JSONException e) {
            LOG.error("Could not store the SSO info", e);
        }
    }

    /**
     * Where to go after the next sign-in; null clears it.
     */
    public void setLoginRedirect(String redirect) {
        putString(KEY_LOGIN_REDIRECT, redirect);
    }

    /**
     * A link waiting to be opened once the user is signed in; null clears it.
     */
    public void setPendingLink(String link) {
        putString(KEY_PENDING_LINK, link);
    }

    /**
     * Whether this install was primed to open a given app directly.
     */
    public boolean isPrimed() {
        return prefs.getBoolean(KEY_PRIMED, false);
    }

    // Apps ***************************************************************************************

    public String getCurrentAppJson() {
        return prefs.getString(KEY_CURRENT_APP, null);
    }

    public void setCurrentAppJson(String json) {
        putString(KEY_CURRENT_APP, json);
    }

    public String getPreviousAppJson() {
        return prefs.getString(KEY_PREVIOUS_APP, null);
    }

    public void setPreviousAppJson(String json) {
        putString(KEY_PREVIOUS_APP, json);
    }

    /**
     * When the organization's terms of service were accepted, in millis; 0 when never.
     */
    public long getTermsAcceptedAt(AppOrganization organization) {
        return prefs.getLong(termsKey(organization), 0L);
    }

    public void setTermsAcceptedAt(AppOrganization organization, long millis) {
        prefs.edit().putLong(termsKey(organization), millis).apply();
    }

    private static String termsKey(AppOrganization organization) {
        String id = organization != null ? organization.getId() : null;
        return KEY_TERMS_ACCEPTED_AT + (id != null ? id : "");
    }

    // Location sharing ***************************************************************************

    /**
     * The one stored location-sharing user, or null when none is stored.
     */
    public User getFriendsUser() {
        JSONObject o = readJson(KEY_FRIENDS_USER);
        if (o == null) {
            return null;
        }
        try {
            return User.fromJSON(o);
        } catch (JSONException e) {
            LOG.warn("Stored friends user does not parse", e);
            return null;
        }
    }

    /**
     * A null user clears the stored one.
     */
    public void setFriendsUser(User user) {
        putString(KEY_FRIENDS_USER, user != null ? user.toJSON().toString() : null);
    }

    /**
     * Whether location sharing is on; true until it is turned off.
     */
    public boolean isLocationSharingEnabled() {
        return prefs.getBoolean(KEY_SHARING_LOCATION, true);
    }

    public void setSharingLocation(boolean sharing) {
        prefs.edit().putBoolean(KEY_SHARING_LOCATION, sharing).apply();
    }

    /**
     * The location-sharing user key created for each login.
     */
    public Map<String, String> getLocationUserKeys() {
        Map<String, String> keys = new HashMap<>();
        JSONObject o = readJson(KEY_LOCATION_USER_KEYS);
        if (o != null) {
            Iterator<String> names = o.keys();
            while (names.hasNext()) {
                String login = names.next();
                keys.put(login, o.optString(login));
            }
        }
        return keys;
    }

    public void putLocationUserKey(String login, String userKey) {
        if (login == null) {
            return;
        }
        JSONObject o = readJson(KEY_LOCATION_USER_KEYS);
        if (o == null) {
            o = new JSONObject();
        }
        try {
            if (userKey != null) {
                o.put(login, userKey);
            } else {
                o.remove(login);
            }
            putString(KEY_LOCATION_USER_KEYS, o.toString());
        } catch (JSONException e) {
            LOG.error("Could not store the location user key", e);
        }
    }

    /**
     * The key of the location-sharing user that was signed in last.
     */
    public void setLastUserKey(String userKey) {
        putString(KEY_LAST_USER_KEY, userKey);
    }

    // Helpers ************************************************************************************

    private void putString(String key, String value) {
        if (value == null) {
            prefs.edit().remove(key).apply();
        } else {
            prefs.edit().putString(key, value).apply();
        }
    }

    private JSONObject readJson(String key) {
        String json = prefs.getString(key, null);
        if (Strings.isNullOrEmpty(json)) {
            return null;
        }
        try {
            return new JSONObject(json);
        } catch (JSONException e) {
            LOG.warn("Stored %s does not parse", key, e);
            return null;
        }
    }
}
