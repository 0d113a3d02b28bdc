// Stand-in for the maker's SDK class com.valrorio.meridian.internal.util.ConfigReader: reads values of
// the host app's generated BuildConfig class by reflection.
package com.valrorio.meridian.internal.util;

import android.content.Context;

import com.valrorio.meridian.log.MeridianLogger;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

public final class ConfigReader {

    private static final MeridianLogger LOG = MeridianLogger.forTag("ConfigReader");

    private ConfigReader() {}

    /**
     * Value of the static field {@code field} of {@code <packageName>.BuildConfig}. Returns
     * defaultValue when the class or the field is absent, the field is not static, or its value is
     * null. A non-String value is returned as its String form.
     */
    public static String getStringBuildConfig(Context context, String field, String defaultValue) {
        if (context == null || Strings.isNullOrEmpty(field)) {
            return defaultValue;
        }
        String className = context.getPackageName() + ".BuildConfig";
        try {
            ClassLoader loader = context.getClassLoader() != null
                    ? context.getClassLoader() : ConfigReader.class.getClassLoader();
            Class<?> buildConfig = Class.forName(className, true, loader);
            Field f = buildConfig.getField(field);
            if (!Modifier.isStatic(f.getModifiers())) {
                return defaultValue;
            }
            Object value = f.get(null);
            return value != null ? value.toString() : defaultValue;
        } catch (ClassNotFoundException e) {
            LOG.d("No %s, using default for %s", className, field);
        } catch (NoSuchFieldException e) {
            LOG.d("%s has no field %s, using default", className, field);
        } catch (IllegalAccessException e) {
            LOG.w("Cannot read %s.%s", className, field, e);
        }
        return defaultValue;
    }
}
