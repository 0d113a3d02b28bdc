package com.valrorio.appviewer.requests.setup;

import com.valrorio.appviewer.MeridianApplication;
import com.valrorio.appviewer.events.SessionEvents;
import com.valrorio.appviewer.user.MeridianUserSession;
import com.valrorio.meridian.Meridian;
import com.valrorio.meridian.requests.MeridianRequest;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * When the API refuses the editor token (401/403), restarts the app with the token reset and drops a stored session
 * that held it. The same token refused again before any editor token is accepted causes no second restart.
 */
public class ResponseSetup {

    private static final String TOKEN_PREFIX = "Token ";

    /** The Authorization header ("null" for none) each API request went out with, by URL. */
    private static final Map<String, String> authorizationByUrl = new ConcurrentHashMap<>();
    private static String lastRefusedToken;

    public ResponseSetup() {
        MeridianRequest.addRequestInterceptor(new MeridianRequest.RequestInterceptor() {
            @Override
            public void onRequest(String url, Map<String, String> headers) {
                if (RequestSetup.apiPath(url) != null) {
                    authorizationByUrl.put(url, String.valueOf(headers.get("Authorization")));
                }
            }
        });
        MeridianRequest.addResponseInterceptor(new MeridianRequest.ResponseInterceptor() {
            @Override
            public void onResponse(String url, int statusCode) {
                // Null when the request was not seen; such a refusal is taken as the editor token's.
                String authorization = authorizationByUrl.remove(url);
                boolean editorToken = authorization == null || authorization.startsWith(TOKEN_PREFIX);
                if (statusCode / 100 == 2 && authorization != null && editorToken) {
                    lastRefusedToken = null;
                }
                // Location-sharing logins and the SSO exchange answer 401 for their own credentials.
                String path = RequestSetup.apiPath(url);
                if (statusCode != 401 && statusCode != 403 || !editorToken || path == null
                        || path.startsWith("locationsharing/") || path.startsWith("sso/")) {
                    return;
                }
                String refused = authorization != null ? authorization.substring(TOKEN_PREFIX.length())
                        : Meridian.getShared().getEditorToken();
                if (refused != null && refused.equals(lastRefusedToken)) {
                    return;
                }
                lastRefusedToken = refused;
                MeridianUserSession session = MeridianApplication.getUserSession();
                if (session != null && refused != null && refused.equals(session.getToken())) {
                    MeridianApplication.setUserSession(null);
                }
                SessionEvents.restart(true, null).post();
            }
        });
    }
}
