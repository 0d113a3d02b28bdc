package com.valrorio.appviewer.utils;

import android.net.Uri;

/** Reads query parameters from URL strings. */
public final class UrlParams {

    private UrlParams() {
    }

    /** The decoded value of the first parameter with the name; "" for one without a value, null when absent. */
    public static String getParam(String url, String name) {
        Uri uri = Uri.parse(url);
        return uri.isHierarchical() ? uri.getQueryParameter(name) : null;
    }
}
