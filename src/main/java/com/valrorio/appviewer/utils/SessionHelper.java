package com.valrorio.appviewer.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.android.volley.Request;
import com.valrorio.appviewer.MeridianApplication;
import com.valrorio.appviewer.events.SessionEvents;
import com.valrorio.appviewer.models.SsoInfo;
import com.valrorio.appviewer.user.MeridianUserSession;
import com.valrorio.appviewer.user.UserInfo;
import com.valrorio.appviewer.utils.log.WhitelabelLogger;
import com.valrorio.meridian.internal.util.Strings;
import com.valrorio.meridian.requests.MeridianRequest;

import java.util.HashMap;
import java.util.Map;

import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationService;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Starts, stores, times and ends the user's Meridian session, and turns SSO tokens into the user's
 * profile.
 */
public final class SessionHelper {

    private static final WhitelabelLogger LOG = WhitelabelLogger.getLogger("SessionHelper");

    private static final Handler handler = new Handler(Looper.getMainLooper());
    private static Runnable pendingExpiry;

    private SessionHelper() {
    }

    public interface SessionCallback {
        void onSuccess();

        void onFailure();
    }

    public interface SessionCallback2 {
        void onSessionReady(UserInfo userInfo);

        void onSessionFailed();
    }

    /**
     * Marks the session of this launch as active.
     */
    public static void initSession(Context context) {
        WhitelabelPrefsManager.getInstance().setSessionActive(true);
    }

    /**
     * Ends the session once the given number of milliseconds has passed, so that the user signs in
     * again. A later call replaces the earlier schedule; 0 or less (no known lifetime) only cancels
     * it.
     */
    public static void scheduleSessionExpiry(Context context, long millis) {
        final Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        synchronized (SessionHelper.class) {
            if (pendingExpiry != null) {
                handler.removeCallbacks(pendingExpiry);
                pendingExpiry = null;
            }
            if (millis <= 0) {
                LOG.debug("Session lifetime unknown, no expiry scheduled");
                return;
            }
            pendingExpiry = new Runnable() {
                @Override
                public void run() {
                    synchronized (SessionHelper.class) {
                        pendingExpiry = null;
                    }
                    if (!WhitelabelPrefsManager.getInstance().isSessionActive()) {
                        return;
                    }
                    LOG.info("Session expired");
                    logout(appContext, true, new SessionCallback() {
                        @Override
                        public void onSuccess() {
                            LOG.debug("Expired session ended");
                        }

                        @Override
                        public void onFailure() {
                            LOG.warn("Could not end the expired session");
                        }
                    });
                }
            };
            handler.postDelayed(pendingExpiry, millis);
        }
    }

    /**
     * Stores the Meridian session: its token is the editor token of the next start.
     */
    public static void saveSession(String token, String userId, String tag) {
        MeridianApplication.setUserSession(new MeridianUserSession(tag, userId, token));
    }

    /**
     * Gets a fresh SSO access token from the auth state and sends it to the SSO info's exchange
     * URL, which answers with the user's profile.
     */
    public static void exchangeToken(AuthState authState, AuthorizationService service, final SsoInfo ssoInfo, final SessionCallback2 callback) {
        if (authState == null || service == null || ssoInfo == null || Strings.isNullOrEmpty(ssoInfo.getExchangeUrl())) {
            LOG.warn("Cannot exchange the token without auth state and exchange URL");
            callback.onSessionFailed();
            return;
        }
        authState.performActionWithFreshTokens(service, new AuthState.AuthStateAction() {
            @Override
            public void execute(String accessToken, String idToken, AuthorizationException ex) {
                if (ex != null || Strings.isNullOrEmpty(accessToken)) {
                    LOG.warn("No fresh access token for the exchange", ex);
                    callback.onSessionFailed();
                    return;
                }
                ProfileRequest request = new ProfileRequest(Request.Method.GET, ssoInfo.getExchangeUrl(), accessToken, null);
                sendProfileRequest(request, callback);
            }
        });
    }

    /**
     * Sends the SSO ID token to the Meridian API, which answers with the user's profile.
     */
    public static void exchangeCode(String idToken, SsoInfo ssoInfo, final SessionCallback2 callback) {
        if (Strings.isNullOrEmpty(idToken)) {
            LOG.warn("Cannot exchange an empty ID token");
            callback.onSessionFailed();
            return;
        }
        JSONObject body = new JSONObject();
        try {
            body.put("id_token", idToken);
        } catch (JSONException e) {
            callback.onSessionFailed();
            return;
        }
        ProfileRequest request = new ProfileRequest(Request.Method.POST, "sso/exchange", null, body);
        sendProfileRequest(request, callback);
    }

    private static void sendProfileRequest(ProfileRequest request, final SessionCallback2 callback) {
        request.setListener(new MeridianRequest.Listener<UserInfo>() {
            @Override
            public void onResponse(UserInfo userInfo) {
                callback.onSessionReady(userInfo);
            }
        });
        request.setErrorListener(new MeridianRequest.ErrorListener() {
            @Override
            public void onError(Throwable throwable) {
                LOG.warn("Session exchange failed", throwable);
                callback.onSessionFailed();
            }
        });
        request.sendRequest();
    }

    /**
     * Clears the stored Meridian session and marks the session inactive. An expired session asks
     * for a restart, so the user signs in again; otherwise the logout is announced. The callback
     * hears whether the session could be cleared.
     */
    public static void logout(Context context, boolean expired, SessionCallback callback) {
        try {
            synchronized (SessionHelper.class) {
                if (pendingExpiry != null) {
                    handler.removeCallbacks(pendingExpiry);
                    pendingExpiry = null;
                }
            }
            MeridianApplication.setUserSession(null);
            WhitelabelPrefsManager.getInstance().setSessionActive(false);
        } catch (RuntimeException e) {
            LOG.error("Error clearing the session", e);
            if (callback != null) {
                callback.onFailure();
            }
            return;
        }

        if (expired) {
            SessionEvents.restart().post();
        } else {
            SessionEvents.getInstance().notifyLoggedOut();
        }
        if (callback != null) {
            callback.onSuccess();
        }
    }

    /**
     * A request whose answer is the user's profile JSON; with a token it authenticates as Bearer.
     */
    private static class ProfileRequest extends MeridianRequest<UserInfo> {

        private final String bearerToken;
        private final JSONObject body;

        ProfileRequest(int method, String url, String bearerToken, JSONObject body) {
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
            Map<String, String> headers = new HashMap<>();
            Map<String, String> defaults = super.getHeaders();
            if (defaults != null) {
                headers.putAll(defaults);
            }
            if (!Strings.isNullOrEmpty(bearerToken)) {
                headers.put("Authorization", "Bearer " + bearerToken);
            }
            return headers;
        }

        @Override
        protected UserInfo parse(JSONObject json) throws JSONException {
            return UserInfo.parse(json);
        }
    }
}
