// Stand-in for the maker's SDK class com.valrorio.meridian.log.MeridianLogger: the SDK's tagged,
// printf-style logger, writing through android.util.Log.
package com.valrorio.meridian.log;

import android.util.Log;

/** printf-style (without args the text is used as is); a trailing Throwable is logged as the exception. */
public final class MeridianLogger {

    private final String tag;

    private MeridianLogger(String tag) {
        this.tag = "Meridian." + tag;
    }

    public static MeridianLogger forTag(String tag) {
        return new MeridianLogger(tag);
    }

    public void d(String fmt, Object... args) {
        Log.d(tag, format(fmt, args), thrown(args));
    }

    public void w(String fmt, Object... args) {
        Log.w(tag, format(fmt, args), thrown(args));
    }

    private static Throwable thrown(Object[] args) {
        Object last = args.length > 0 ? args[args.length - 1] : null;
        return last instanceof Throwable ? (Throwable) last : null;
    }

    private static String format(String fmt, Object[] args) {
        return args.length == 0 ? fmt : String.format(fmt, args);
    }
}
