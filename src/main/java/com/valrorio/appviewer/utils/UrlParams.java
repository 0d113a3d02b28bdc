package com.valrorio.appviewer.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/**
 * Reads query parameters from URL strings of any scheme.
 */
public final class UrlParams {

    private UrlParams() {
    }

    /**
     * The decoded value of the first query parameter with the given name; "" for a parameter
     * without a value, null when the URL has no such parameter.
     */
    public static String getParam(String url, String name) {
        if (url == null || name == null) {
            return null;
        }
        int queryStart = url.indexOf('?');
        if (queryStart < 0) {
            return null;
        }
        String query = url.substring(queryStart + 1);
        int fragment = query.indexOf('#');
        if (fragment >= 0) {
            query = query.substring(0, fragment);
        }
        for (String pair : query.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = decode(eq >= 0 ? pair.substring(0, eq) : pair);
            if (name.equals(key)) {
                return eq >= 0 ? decode(pair.substring(eq + 1)) : "";
            }
        }
        return null;
    }

    private static String decode(String value) {
        try {
            return URLDecoder.decode(value, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return value;
        }
    }
}
