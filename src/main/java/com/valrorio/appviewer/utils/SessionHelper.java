package com.valrorio.appviewer.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.android.volley.Request;
import com.valrorio.appviewer.MeridianApplication;
import com.valrorio.appviewer.events.SessionEvents;
import com.valrorio.appviewer.models.SsoInfo;
import com.valrorio.appviewer.requests.UserInfoRequest;
import com.valrorio.appviewer.user.MeridianUserSession;
import com.valrorio.appviewer.user.UserInfo;
import com.valrorio.meridian.Meridian;
import com.valrorio.meridian.internal.util.Strings;
import com.valrorio.meridian.requests.MeridianRequest;

import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationService;

import org.json.JSONException;
import org.json.JSONObject;

/** Starts, stores, times and ends the user's Meridian session, and turns SSO tokens into the user's profile. */
public final class SessionHelper {

    private static final Handler handler = new Handler(Looper.getMainLooper());
    private static Runnable pendingExpiry;

    private SessionHelper() {
    }

    public interface SessionCallback {
        void onSuccess();

        void onFailure();
    }

    public interface SessionReadyCallback {
        void onSessionReady(UserInfo userInfo);

        void onSessionFailed();
    }

    public static void initSession(Context context) {
        WhitelabelPrefsManager.getInstance().setSessionActive(true);
    }

    /** Logs out as expired once millis have passed, replacing an earlier schedule; 0 or less only cancels it. */
    public static void scheduleSessionExpiry(final Context context, long millis) {
        cancelExpiry();
        if (millis > 0) {
            pendingExpiry = new Runnable() {
                @Override
                public void run() {
                    pendingExpiry = null;
                    if (WhitelabelPrefsManager.getInstance().isSessionActive()) {
                        logout(context, true, null);
                    }
                }
            };
            handler.postDelayed(pendingExpiry, millis);
        }
    }

    private static void cancelExpiry() {
        if (pendingExpiry != null) {
            handler.removeCallbacks(pendingExpiry);
            pendingExpiry = null;
        }
    }

    /** Stores the Meridian session and makes its token the SDK's editor token at once. */
    public static void saveSession(String token, String userId, String tag) {
        MeridianApplication.setUserSession(new MeridianUserSession(tag, userId, token));
        Meridian.getShared().setEditorToken(token);
    }

    /** Sends a fresh SSO access token as Bearer to the SSO info's exchange URL, which answers with the profile. */
    public static void exchangeToken(AuthState authState, AuthorizationService service, final SsoInfo ssoInfo, final SessionReadyCallback callback) {
        if (Strings.isNullOrEmpty(ssoInfo.getExchangeUrl())) {
            callback.onSessionFailed();
            return;
        }
        authState.performActionWithFreshTokens(service, new AuthState.AuthStateAction() {
            @Override
            public void execute(String accessToken, String idToken, AuthorizationException ex) {
                if (ex != null || Strings.isNullOrEmpty(accessToken)) {
                    callback.onSessionFailed();
                } else {
                    send(new UserInfoRequest(Request.Method.GET, ssoInfo.getExchangeUrl(), accessToken, null), callback);
                }
            }
        });
    }

    /** Sends the SSO ID token to the API (POST sso/exchange), which answers with the profile. */
    public static void exchangeCode(String idToken, SsoInfo ssoInfo, SessionReadyCallback callback) {
        if (Strings.isNullOrEmpty(idToken)) {
            callback.onSessionFailed();
            return;
        }
        try {
            send(new UserInfoRequest(Request.Method.POST, "sso/exchange", null, new JSONObject().put("id_token", idToken)), callback);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void send(UserInfoRequest request, final SessionReadyCallback callback) {
        request.setListener(new MeridianRequest.Listener<UserInfo>() {
            @Override
            public void onResponse(UserInfo userInfo) {
                callback.onSessionReady(userInfo);
            }
        });
        request.setErrorListener(new MeridianRequest.ErrorListener() {
            @Override
            public void onError(Throwable throwable) {
                callback.onSessionFailed();
            }
        });
        request.sendRequest();
    }

    /** Clears the stored Meridian session; an expired one restarts the app, otherwise the logout is announced. */
    public static void logout(Context context, boolean expired, SessionCallback callback) {
        cancelExpiry();
        MeridianApplication.setUserSession(null);
        WhitelabelPrefsManager.getInstance().setSessionActive(false);
        if (expired) {
            SessionEvents.restart().post();
        } else {
            SessionEvents.getInstance().notifyLoggedOut();
        }
        if (callback != null) {
            callback.onSuccess();
        }
    }
}
