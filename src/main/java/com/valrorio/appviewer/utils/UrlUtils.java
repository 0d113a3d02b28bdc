package com.valrorio.appviewer.utils;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * URL checks.
 */
public final class UrlUtils {

    private UrlUtils() {
    }

    /**
     * True for an absolute http or https URL with a host.
     */
    public static boolean isValidUrl(String url) {
        if (url == null || url.trim().isEmpty()) {
            return false;
        }
        try {
            URI uri = new URI(url.trim());
            String scheme = uri.getScheme();
            return scheme != null
                    && (scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https"))
                    && uri.getHost() != null && !uri.getHost().isEmpty();
        } catch (URISyntaxException e) {
            return false;
        }
    }
}
