package com.valrorio.appviewer.requests.setup;

import com.valrorio.meridian.Meridian;
import com.valrorio.meridian.requests.MeridianRequest;

import java.util.Map;

/** Installs the hook that adds Meridian's custom HTTP headers to every request to the API. */
public class RequestSetup {

    public RequestSetup() {
        MeridianRequest.addRequestInterceptor(new MeridianRequest.RequestInterceptor() {
            @Override
            public void onRequest(String url, Map<String, String> headers) {
                Map<String, String> customHeaders = Meridian.getShared().getCustomHttpHeaders();
                if (customHeaders != null && apiPath(url) != null) {
                    headers.putAll(customHeaders);
                }
            }
        });
    }

    /** The URL's path under the API base URI (e.g. "locations/loc-north"); null for other URLs. */
    static String apiPath(String url) {
        String base = Meridian.getShared().getAPIBaseUri();
        return base != null && url.startsWith(base) ? url.substring(base.length()) : null;
    }
}
