// Stand-in for the maker's SDK class com.valrorio.meridian.log.MeridianLogger: the SDK's tagged,
// printf-style logger, writing through android.util.Log.
package com.valrorio.meridian.log;

import android.util.Log;

import java.util.IllegalFormatException;

public final class MeridianLogger {

    private static final String PREFIX = "Meridian.";
    // android.util.Log refuses nothing, but long tags are cut by some log readers.
    private static final int MAX_TAG_LENGTH = 23;

    private final String tag;

    private MeridianLogger(String tag) {
        String full = PREFIX + (tag != null ? tag : "");
        this.tag = full.length() > MAX_TAG_LENGTH ? full.substring(0, MAX_TAG_LENGTH) : full;
    }

    public static MeridianLogger forTag(String tag) {
        return new MeridianLogger(tag);
    }

    /** Debug message; fmt is formatted with args (printf-style), a trailing Throwable is logged as the exception. */
    public void d(String fmt, Object... args) {
        Log.d(tag, format(fmt, args), trailingThrowable(args));
    }

    /** Warning message; fmt is formatted with args (printf-style), a trailing Throwable is logged as the exception. */
    public void w(String fmt, Object... args) {
        Log.w(tag, format(fmt, args), trailingThrowable(args));
    }

    public String getTag() {
        return tag;
    }

    private static Throwable trailingThrowable(Object[] args) {
        if (args != null && args.length > 0 && args[args.length - 1] instanceof Throwable) {
            return (Throwable) args[args.length - 1];
        }
        return null;
    }

    /**
     * Without args the text is used as it is, so a message holding a '%' is never mangled. A format
     * that does not match its args is logged raw, followed by the args.
     */
    static String format(String fmt, Object[] args) {
        if (fmt == null) {
            return "null";
        }
        if (args == null || args.length == 0) {
            return fmt;
        }
        try {
            return String.format(fmt, args);
        } catch (IllegalFormatException e) {
            StringBuilder sb = new StringBuilder(fmt);
            for (Object arg : args) {
                sb.append(' ').append(arg);
            }
            return sb.toString();
        }
    }
}
