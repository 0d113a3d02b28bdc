package com.valrorio.appviewer.requests.setup;

import com.valrorio.appviewer.MeridianApplication;
import com.valrorio.appviewer.events.SessionEvents;
import com.valrorio.appviewer.user.MeridianUserSession;
import com.valrorio.appviewer.utils.log.WhitelabelLogger;
import com.valrorio.meridian.Meridian;
import com.valrorio.meridian.requests.MeridianRequest;

import java.util.HashMap;
import java.util.Map;

/**
 * Sets up the incoming side of the SDK's requests: when the Meridian API refuses the editor token
 * (401 or 403), the app restarts with its editor token reset. A refused token that came from the
 * stored Meridian session is dropped with that session, so the reset falls back to the
 * environment's token. A token refused again before any editor token was accepted does not
 * restart the app a second time, so a refused default token cannot restart it in a loop.
 * Creating it installs the hooks (once per process).
 */
public class ResponseSetup {

    private static final WhitelabelLogger LOG = WhitelabelLogger.getLogger("ResponseSetup");

    private static final String TOKEN_PREFIX = "Token ";

    private static boolean installed;

    /** The Authorization header each API request went out with, by URL. */
    private static final Map<String, String> authorizationByUrl = new HashMap<>();
    private static String lastRefusedToken;

    public ResponseSetup() {
        synchronized (ResponseSetup.class) {
            if (installed) {
                return;
            }
            installed = true;
        }
        MeridianRequest.addRequestInterceptor(new MeridianRequest.RequestInterceptor() {
            @Override
            public void onRequest(String url, Map<String, String> headers) {
                if (RequestSetup.isApiUrl(url)) {
                    synchronized (authorizationByUrl) {
                        authorizationByUrl.put(url, headers.get("Authorization"));
                    }
                }
            }
        });
        MeridianRequest.addResponseInterceptor(new MeridianRequest.ResponseInterceptor() {
            @Override
            public void onResponse(String url, int statusCode) {
                String authorization;
                boolean known;
                synchronized (authorizationByUrl) {
                    known = authorizationByUrl.containsKey(url);
                    authorization = authorizationByUrl.remove(url);
                }
                if (statusCode != 401 && statusCode != 403) {
                    // An accepted editor token ends the guard against restart loops.
                    if (statusCode >= 200 && statusCode < 300 && authorization != null && authorization.startsWith(TOKEN_PREFIX)) {
                        synchronized (ResponseSetup.class) {
                            lastRefusedToken = null;
                        }
                    }
                    return;
                }
                if (!refusesEditorToken(url, known, authorization)) {
                    return;
                }
                String refusedToken = authorization != null
                        ? authorization.substring(TOKEN_PREFIX.length())
                        : Meridian.getShared().getEditorToken();
                onEditorTokenRefused(url, statusCode, refusedToken);
            }
        });
    }

    /**
     * A 401/403 is about the editor token only for API requests sent with it. Location-sharing
     * user requests answer 401 for a wrong sharing password and the SSO exchange for a bad SSO
     * token; neither is about the editor token.
     */
    private static boolean refusesEditorToken(String url, boolean known, String authorization) {
        String path = RequestSetup.apiPath(url);
        if (path == null || path.startsWith("locationsharing/") || path.startsWith("sso/")) {
            return false;
        }
        if (known) {
            return authorization != null && authorization.startsWith(TOKEN_PREFIX);
        }
        return true;
    }

    private static void onEditorTokenRefused(String url, int statusCode, String refusedToken) {
        synchronized (ResponseSetup.class) {
            if (refusedToken != null && refusedToken.equals(lastRefusedToken)) {
                LOG.error("The API refused the editor token again (%d for %s)", statusCode, url);
                return;
            }
            lastRefusedToken = refusedToken;
        }
        LOG.warn("The API refused the editor token (%d for %s), restarting", statusCode, url);

        MeridianUserSession session = MeridianApplication.getUserSession();
        if (session != null && refusedToken != null && refusedToken.equals(session.getToken())) {
            MeridianApplication.setUserSession(null);
        }
        SessionEvents.restart(true, null).post();
    }
}
