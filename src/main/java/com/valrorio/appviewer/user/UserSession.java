/*
 * Holds the access token, refresh token and expiry of an authenticated user, created by the nested
 * builder, from a JSON token response, or from an AppAuth TokenResponse. The static login sends
 * the username and password to the current app's login URL through LoginRequest and hands the
 * listener a session or null. logout checks for a stored session in WhitelabelPrefsManager and
 * passes the work to SessionHelper, and getDeviceUuid derives a per-device UUID from the Android
 * ID.
 */
package com.valrorio.appviewer.user;

import android.annotation.SuppressLint;
import android.content.Context;
import android.provider.Settings;

import com.valrorio.appviewer.MeridianApplication;
import com.valrorio.appviewer.requests.LoginRequest;
import com.valrorio.appviewer.events.SessionEvents;
import com.valrorio.appviewer.utils.SessionHelper;
import com.valrorio.appviewer.utils.UrlUtils;
import com.valrorio.appviewer.utils.WhitelabelPrefsManager;
import com.valrorio.appviewer.utils.log.WhitelabelLogger;
import com.valrorio.meridian.requests.MeridianRequest;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.openid.appauth.TokenResponse;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class represents the user session that is created upon successful authentication.
 */
public class UserSession {

    private static final WhitelabelLogger LOG = WhitelabelLogger.getLogger("UserSession");

    private String accessToken;
    private String refreshToken;
    /**
     * Lifetime in seconds; expiresAt below is the absolute expiry in epoch milliseconds.
     */
    private int expiresIn;
    private long expiresAt;

    private UserSession() {

    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    public long getExpiresAt() {
        return expiresAt;
    }

    public int getExpiresIn() {
        return expiresIn;
    }

    public static class UserSessionBuilder {
        UserSession session;

        public UserSessionBuilder() {
            session = new UserSession();
        }

        public UserSessionBuilder accessToken(String accessToken) {
            session.accessToken = accessToken;
            return this;
        }

        public UserSessionBuilder refreshToken(String refreshToken) {
            session.refreshToken = refreshToken;
            return this;
        }

        public UserSessionBuilder expiresAt(long expiresAt) {
            session.expiresAt = expiresAt;
            return this;
        }

        public UserSessionBuilder expiresIn(int expiresIn) {
            session.expiresIn = expiresIn;
            return this;
        }

        public UserSession build() {
            return session;
        }
    }

    /**
     * getString throws when "access_token" is missing, and that is caught to return null instead
     * of a session.
     */
    public static UserSession fromJson(JSONObject o) {
        try {
            UserSession session = new UserSession();
            session.setAccessToken(o.getString("access_token"));
            // A null default leaves the refresh token null when the key is absent.
            session.setRefreshToken(o.optString("refresh_token", null));

            // For example, 3600 gives expiresAt = now + 3,600,000 ms.
            long seconds = o.optLong("expires_in", 7200); // 7200 seconds == 2 hours, used when no expiry is given
            session.setExpiresAt(System.currentTimeMillis() + (seconds * 1000));
            session.setExpiresIn((int) seconds);

            return session;
        } catch (JSONException e) {
            return null;
        }
    }

    public static UserSession fromAuthState(TokenResponse tokenResponse) {
        UserSession session = new UserSession();
        session.setAccessToken(tokenResponse.accessToken);
        session.setRefreshToken(tokenResponse.refreshToken);
        // Without an expiration time, expiresAt and expiresIn keep their default of zero.
        if (tokenResponse.accessTokenExpirationTime != null) {
            session.setExpiresAt(tokenResponse.accessTokenExpirationTime);
            // The cast applies to the millisecond difference before dividing, so 3,600,000 ms left
            // yields 3600 seconds.
            session.setExpiresIn((int) (tokenResponse.accessTokenExpirationTime - System.currentTimeMillis()) / 1000);
        }
        return session;
    }

    @Override
    public String toString() {
        return "UserSession{" +
                "accessToken='" + accessToken + '\'' +
                ", refreshToken='" + refreshToken + '\'' +
                ", expiresAt=" + expiresAt +
                '}';
    }

    public void setExpiresAt(long expiresAt) {
        this.expiresAt = expiresAt;
    }

    private void setExpiresIn(int expiresIn) {
        this.expiresIn = expiresIn;
    }

    /**
     * A null listener makes this return without sending anything; otherwise the listener receives
     * null for an invalid login URL or any request error, so null is the single failure signal.
     */
    public static void login(Context context, String username, String password, MeridianRequest.Listener<UserSession> listener) {
        if (listener == null) {
            return;
        }

        if (!UrlUtils.isValidUrl(MeridianApplication.getCurrentApp().getAppEditorKey().getLoginUrl())) {
            LOG.error("Invalid login URL");
            listener.onResponse(null);
            return;
        }

        LoginRequest.Builder builder = new LoginRequest.Builder();
        builder.context(context);
        builder.url(MeridianApplication.getCurrentApp().getAppEditorKey().getLoginUrl());
        builder.username(username);
        builder.password(password);
        builder.listener(new MeridianRequest.Listener<UserSession>() {
            @Override
            public void onResponse(UserSession response) {
                listener.onResponse(response);
            }
        });
        builder.errorListener(new MeridianRequest.ErrorListener() {
            @Override
            public void onError(Throwable error) {
                // The error is only logged; the caller just sees a null session.
                LOG.error("Error logging user in", error);
                listener.onResponse(null);
            }
        });
        builder.build().sendRequest();
    }

    /**
     * With no stored session it broadcasts a logged-out event and returns without calling the
     * listener; otherwise the outcome comes back through SessionHelper, and a null listener is
     * allowed.
     */
    public static void logout(Context c, final SessionListener listener) {
        if (WhitelabelPrefsManager.getInstance().getUserSession() == null) {
            LOG.debug("no user session");
            SessionEvents.getInstance().notifyLoggedOut();
            return;
        }

        SessionHelper.logout(c, false, new SessionHelper.SessionCallback() {
            @Override
            public void onSuccess() {
                if (listener != null)
                {
                    listener.onSuccess();
                }
            }

            @Override
            public void onFailure() {
                if (listener != null)
                {
                    listener.onFailure();
                }
            }
        });
    }

    /**
     * Receives the result of logout as reported by SessionHelper.
     */
    public interface SessionListener {
        void onFailure();

        void onSuccess();
    }

    @SuppressLint("HardwareIds")
    public static UUID getDeviceUuid(Context c) {
        // The literal "null" is used when there is no context, so a null context still gives one
        // fixed name-based UUID.
        String androidId = "null";
        if (c != null) {
            androidId = Settings.Secure.getString(c.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        // nameUUIDFromBytes is deterministic, so the same Android ID gives the same UUID every
        // time; only when the ID equals the listed constant is a random UUID returned, differing
        // on each call.
        return !"9774d56d682e549c".equals(androidId) ? UUID.nameUUIDFromBytes(androidId.getBytes(StandardCharsets.UTF_8)) : UUID.randomUUID();
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }
}
