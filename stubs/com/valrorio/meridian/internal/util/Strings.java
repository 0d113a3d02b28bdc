// Stand-in for the maker's SDK class com.valrorio.meridian.internal.util.Strings: small string checks
// the app and the SDK share.
package com.valrorio.meridian.internal.util;

public final class Strings {

    private Strings() {}

    /** True for null and "" (not for blanks). */
    public static boolean isNullOrEmpty(String value) {
        return value == null || value.length() == 0;
    }
}
