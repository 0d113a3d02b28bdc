/*
 * A singleton over a private SharedPreferences file: init must run before getInstance, which
 * returns null until then. Structured values go in as JSON text through obj and put, and come back
 * through read, which gives null for absent or unparsable text. The environment picks the API and
 * tags base addresses, and a stored API override takes precedence. Most writes use apply, so they
 * reach disk asynchronously.
 */
package com.valrorio.appviewer.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.valrorio.appviewer.app.AppOrganization;
import com.valrorio.appviewer.models.Link;
import com.valrorio.appviewer.models.SsoInfo;
import com.valrorio.appviewer.user.MeridianUserSession;
import com.valrorio.appviewer.user.UserInfo;
import com.valrorio.appviewer.user.UserSession;
import com.valrorio.meridian.internal.util.Strings;
import com.valrorio.meridian.locationsharing.User;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.openid.appauth.AuthState;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** The app's settings, kept in the "whitelabel" prefs; unparsable stored JSON reads as absent. */
public final class WhitelabelPrefsManager {

    /**
     * Holds one JSON object that maps each login to its user key.
     */
    private static final String LOCATION_USER_KEYS = "location_user_keys";

    /**
     * Each call to init replaces it.
     */
    private static WhitelabelPrefsManager instance;

    private final SharedPreferences prefs;

    public enum Environment {
        /**
         * Only the constant's name is stored, so a renamed or removed constant makes old stored
         * values read as PRODUCTION.
         */
        PRODUCTION("https://api.example/api/", "https://tags.example/"),
        PRODUCTION_EU("https://eu.api.example/api/", "https://eu.tags.example/"),
        STAGING("https://staging.api.example/api/", "https://staging.tags.example/"),
        STAGING_EU("https://staging-eu.api.example/api/", "https://staging-eu.tags.example/");

        final String apiBaseUri;
        final String tagsBaseUri;

        Environment(String apiBaseUri, String tagsBaseUri) {
            this.apiBaseUri = apiBaseUri;
            this.tagsBaseUri = tagsBaseUri;
        }
    }

    private WhitelabelPrefsManager(Context context) {
        prefs = context.getSharedPreferences("whitelabel", Context.MODE_PRIVATE);
    }

    public static void init(Context context) {
        instance = new WhitelabelPrefsManager(context);
    }

    public static WhitelabelPrefsManager getInstance() {
        return instance;
    }

    public String getStoredEnvironment() {
        return prefs.getString("environment", null);
    }

    public void setEnvironment(Environment environment) {
        // put stores toString(), which for this enum is the name that valueOf reads back.
        put("environment", environment);
    }

    /** PRODUCTION when none (or an unknown one) is stored. */
    public Environment getEnvironment() {
        try {
            // valueOf throws NullPointerException when nothing is stored and
            // IllegalArgumentException for an unknown name. Both are RuntimeExceptions.
            return Environment.valueOf(getStoredEnvironment());
        } catch (RuntimeException e) {
            return Environment.PRODUCTION;
        }
    }

    public boolean isDevelopmentMode() {
        // Both STAGING and STAGING_EU count.
        return getEnvironment().name().startsWith("STAGING");
    }

    /** The stored override when set, else the environment's; always ends in '/'. */
    public String getApiBaseUri() {
        String uri = prefs.getString("api_base_uri", null);
        return Strings.isNullOrEmpty(uri) ? getEnvironment().apiBaseUri : uri;
    }

    /** Overrides the environment's API base URI; null or empty goes back to the environment's. */
    public void setApiBaseUri(String uri) {
        put("api_base_uri", Strings.isNullOrEmpty(uri) ? null : uri.endsWith("/") ? uri : uri + "/");
    }

    public String getTagsBaseUri() {
        return getEnvironment().tagsBaseUri;
    }

    public void setSessionActive(boolean active) {
        // Stored as a native boolean rather than through put.
        prefs.edit().putBoolean("session_active", active).apply();
    }

    public boolean isSessionActive() {
        return prefs.getBoolean("session_active", false);
    }

    /** Never null: without a stored session this is an empty one. */
    public UserSession getAuthInfo() {
        JSONObject o = read("auth_info");
        UserSession.UserSessionBuilder builder = new UserSession.UserSessionBuilder();
        if (o != null) {
            // Missing tokens stay null; missing expiry fields read as 0.
            builder.accessToken(o.optString("access_token", null)).refreshToken(o.optString("refresh_token", null))
                    .expiresAt(o.optLong("expires_at")).expiresIn(o.optInt("expires_in"));
        }
        return builder.build();
    }

    public void setAuthInfo(UserSession s) {
        // obj drops null tokens, so they read back as null.
        put("auth_info", s == null ? null : obj("access_token", s.getAccessToken(), "refresh_token", s.getRefreshToken(),
                "expires_at", s.getExpiresAt(), "expires_in", s.getExpiresIn()));
    }

    public void clearAuthInfo() {
        put("auth_info", null);
    }

    public AuthState getAuthState() {
        try {
            // Any exception while deserializing, for example from a bad stored string, reads as
            // null.
            return AuthState.jsonDeserialize(prefs.getString("auth_state", null));
        } catch (Exception e) {
            return null;
        }
    }

    public void setAuthState(AuthState authState) {
        put("auth_state", authState != null ? authState.jsonSerializeString() : null);
    }

    public MeridianUserSession getUserSession() {
        JSONObject o = read("user_session");
        // Missing fields come back as null.
        return o == null ? null
                : new MeridianUserSession(o.optString("session_id", null), o.optString("username", null), o.optString("token", null));
    }

    public void setUserSession(MeridianUserSession s) {
        put("user_session", s == null ? null : obj("session_id", s.getSessionId(), "username", s.getUsername(), "token", s.getToken()));
    }

    public UserInfo getUserInfo() {
        try {
            return UserInfo.parse(read("user_info"));
        } catch (Exception e) {
            return null;
        }
    }

    /** Stored in the shape UserInfo.parse reads; the email is also kept as the next login hint. */
    public void setUserInfo(UserInfo userInfo) {
        if (userInfo == null) {
            clearUserInfo();
            return;
        }
        JSONArray links = new JSONArray();
        if (userInfo.getLinks() != null) {
            for (Link link : userInfo.getLinks()) {
                // The URL is used when it is present. Otherwise the id gets a kind prefix, so id
                // "42" of kind PLACEMARK becomes "placemark/42". A link with neither a URL nor an
                // id is dropped.
                String target = !Strings.isNullOrEmpty(link.getUrl()) ? link.getUrl() : Strings.isNullOrEmpty(link.getId()) ? null
                        : (link.getKind() == Link.Kind.PLACEMARK ? "placemark/" : "pages/") + link.getId();
                if (target != null) {
                    links.put(obj("title", link.getTitle() != null ? link.getTitle() : "", "link", target));
                }
            }
        }
        // obj leaves out a null name, email, badge or info, but a null image is stored as "".
        put("user_info", obj("name", userInfo.getName(), "email", userInfo.getEmail(),
                "image", userInfo.getImageUrl() != null ? userInfo.getImageUrl() : "", "badge", userInfo.getBadge(),
                "info", userInfo.getInfo(), "links", links));
        // clearUserInfo does not remove the hint, so it outlives the stored profile.
        if (!Strings.isNullOrEmpty(userInfo.getEmail())) {
            put("login_hint", userInfo.getEmail());
        }
    }

    public void clearUserInfo() {
        put("user_info", null);
    }

    public String getLoginHint() {
        return prefs.getString("login_hint", null);
    }

    public SsoInfo getSsoInfo() {
        try {
            return SsoInfo.fromJson(read("sso_info"));
        } catch (Exception e) {
            return null;
        }
    }

    /** Stored with the current time as its save time. */
    public void setSsoInfo(SsoInfo s) {
        // obj leaves out null fields, which then read back as absent.
        put("sso_info", s == null ? null : obj("client_id", s.getClientId(), "authorization_endpoint", s.getAuthorizationEndpoint(),
                "token_endpoint", s.getTokenEndpoint(), "exchange_url", s.getExchangeUrl(), "user_info_url", s.getUserInfoUrl(),
                "session_tag", s.getSessionTag(), "saved_at", System.currentTimeMillis()));
    }

    public void setLoginRedirect(String redirect) {
        put("login_redirect", redirect);
    }

    public void setPendingLink(String link) {
        put("pending_link", link);
    }

    public boolean isPrimed() {
        return prefs.getBoolean("primed", false);
    }

    public String getCurrentAppJson() {
        return prefs.getString("current_app", null);
    }

    public void setCurrentAppJson(String json) {
        put("current_app", json);
    }

    public String getPreviousAppJson() {
        return prefs.getString("previous_app", null);
    }

    public void setPreviousAppJson(String json) {
        put("previous_app", json);
    }

    /** When the organization's terms were accepted, in millis; 0 when never. */
    public long getTermsAcceptedAt(AppOrganization organization) {
        return prefs.getLong(termsKey(organization), 0L);
    }

    public void setTermsAcceptedAt(AppOrganization organization, long millis) {
        prefs.edit().putLong(termsKey(organization), millis).apply();
    }

    private static String termsKey(AppOrganization organization) {
        // A null organization and one without an id share the key "terms_accepted_at_".
        return "terms_accepted_at_" + (organization != null && organization.getId() != null ? organization.getId() : "");
    }

    public User getFriendsUser() {
        try {
            JSONObject o = read("friends_user");
            // An absent or unreadable object reads as null.
            return o != null ? User.fromJSON(o) : null;
        } catch (Exception e) {
            return null;
        }
    }

    public void setFriendsUser(User user) {
        put("friends_user", user != null ? user.toJSON() : null);
    }

    /** True until sharing is turned off. */
    public boolean isLocationSharingEnabled() {
        // Defaults to true when no value has been stored.
        return prefs.getBoolean("sharing_location", true);
    }

    public void setSharingLocation(boolean sharing) {
        prefs.edit().putBoolean("sharing_location", sharing).apply();
    }

    /** The location-sharing user key created for each login. */
    public Map<String, String> getLocationUserKeys() {
        Map<String, String> keys = new HashMap<>();
        JSONObject o = read(LOCATION_USER_KEYS);
        if (o != null) {
            for (Iterator<String> logins = o.keys(); logins.hasNext(); ) {
                String login = logins.next();
                // optString turns values that are not strings into text.
                keys.put(login, o.optString(login));
            }
        }
        return keys;
    }

    /** A null key removes the login's key; a null login is ignored. */
    public void putLocationUserKey(String login, String userKey) {
        JSONObject o = read(LOCATION_USER_KEYS);
        try {
            // Reads the whole map, changes one entry and writes the whole object back. org.json's
            // put with a null value removes the name.
            put(LOCATION_USER_KEYS, (o != null ? o : new JSONObject()).put(login, userKey));
        } catch (JSONException ignored) {
        }
    }

    public void setLastUserKey(String userKey) {
        put("last_user_key", userKey);
    }

    /** Stores the value's string form; null removes the key. */
    private void put(String key, Object value) {
        SharedPreferences.Editor editor = prefs.edit();
        (value == null ? editor.remove(key) : editor.putString(key, value.toString())).apply();
    }

    /** The stored JSON object, or null when it is absent or does not parse. */
    private JSONObject read(String key) {
        try {
            // A missing key passes null to the constructor, which throws; the catch turns that
            // into null.
            return new JSONObject(prefs.getString(key, null));
        } catch (Exception e) {
            return null;
        }
    }

    /** A JSON object of the given names and values; null values are left out. */
    private static JSONObject obj(Object... namesAndValues) {
        JSONObject o = new JSONObject();
        try {
            for (int i = 0; i < namesAndValues.length; i += 2) {
                // Names are at even indexes, each followed by its value. putOpt skips a pair whose
                // name or value is null.
                o.putOpt((String) namesAndValues[i], namesAndValues[i + 1]);
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return o;
    }
}
