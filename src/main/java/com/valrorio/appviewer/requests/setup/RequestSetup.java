package com.valrorio.appviewer.requests.setup;

import com.valrorio.meridian.Meridian;
import com.valrorio.meridian.requests.MeridianRequest;

import java.util.Map;

/**
 * Sets up the outgoing side of the SDK's requests: every request to the Meridian API carries the
 * custom HTTP headers set on Meridian. Creating it installs the hook (once per process).
 */
public class RequestSetup {

    private static boolean installed;

    public RequestSetup() {
        synchronized (RequestSetup.class) {
            if (installed) {
                return;
            }
            installed = true;
        }
        MeridianRequest.addRequestInterceptor(new MeridianRequest.RequestInterceptor() {
            @Override
            public void onRequest(String url, Map<String, String> headers) {
                if (!isApiUrl(url)) {
                    return;
                }
                Map<?, ?> customHeaders = Meridian.getShared().getCustomHttpHeaders();
                if (customHeaders == null) {
                    return;
                }
                for (Map.Entry<?, ?> header : customHeaders.entrySet()) {
                    if (header.getKey() != null && header.getValue() != null) {
                        headers.put(String.valueOf(header.getKey()), String.valueOf(header.getValue()));
                    }
                }
            }
        });
    }

    /**
     * True for a URL relative to the API base URI and for an absolute one under it.
     */
    static boolean isApiUrl(String url) {
        if (url == null) {
            return false;
        }
        if (!url.matches("^[a-zA-Z][a-zA-Z0-9+.-]*:.*")) {
            return true;
        }
        String base = Meridian.getShared().getAPIBaseUri();
        return base != null && url.startsWith(base);
    }

    /**
     * The URL's path relative to the API base URI (e.g. "locations/loc-north"); null when the URL
     * is not an API URL.
     */
    static String apiPath(String url) {
        if (!isApiUrl(url)) {
            return null;
        }
        String base = Meridian.getShared().getAPIBaseUri();
        if (base != null && url.startsWith(base)) {
            return url.substring(base.length());
        }
        return url.startsWith("/") ? url.substring(1) : url;
    }
}
