// Stand-in for the maker's SDK class com.valrorio.meridian.internal.util.ConfigReader: reads values of
// the host app's generated BuildConfig class by reflection.
package com.valrorio.meridian.internal.util;

import android.content.Context;

public final class ConfigReader {

    private ConfigReader() {}

    /** The static field {@code <packageName>.BuildConfig.<field>} as text; defaultValue when absent or null. */
    public static String getStringBuildConfig(Context context, String field, String defaultValue) {
        try {
            Object value = Class.forName(context.getPackageName() + ".BuildConfig").getField(field).get(null);
            return value != null ? value.toString() : defaultValue;
        } catch (ReflectiveOperationException e) {
            return defaultValue;
        }
    }
}
