/*
 * Decides whether a string is an absolute web address by parsing it with java.net.URI.
 */
package com.valrorio.appviewer.utils;

import java.net.URI;
import java.net.URISyntaxException;

public final class UrlUtils {

    private UrlUtils() {
    }

    /** True for an absolute http or https URL with a host. */
    public static boolean isValidUrl(String url) {
        try {
            URI uri = new URI(url.trim());
            return ("http".equalsIgnoreCase(uri.getScheme()) || "https".equalsIgnoreCase(uri.getScheme()))
                    && uri.getHost() != null && !uri.getHost().isEmpty();
        } catch (URISyntaxException | NullPointerException e) {
            return false;
        }
    }
}
