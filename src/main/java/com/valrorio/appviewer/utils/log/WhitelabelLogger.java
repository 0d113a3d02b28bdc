/*
 * Each logger adds "WL/" in front of its tag and writes through Log.println. init reads the app's
 * debuggable flag, and debug output stays on until init has run. Before formatting, a trailing
 * Throwable is split off the arguments. The rest are formatted with String.format, or appended
 * when the format fails, and the stack trace goes after the message.
 */
package com.valrorio.appviewer.utils.log;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.Log;

import java.util.Arrays;
import java.util.IllegalFormatException;
import java.util.Locale;

/** printf-style logger; a trailing Throwable is logged as the exception, debug only in debuggable builds. */
public final class WhitelabelLogger {

    /**
     * Volatile so that init on one thread is seen by loggers on any other.
     */
    private static volatile boolean debugEnabled = true;

    private final String tag;

    private WhitelabelLogger(String tag) {
        this.tag = tag;
    }

    public static WhitelabelLogger getLogger(String tag) {
        return new WhitelabelLogger("WL/" + tag);
    }

    public static void init(Context context) {
        debugEnabled = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public void debug(String fmt, Object... args) {
        if (debugEnabled) {
            log(Log.DEBUG, fmt, args);
        }
    }

    public void info(String fmt, Object... args) {
        log(Log.INFO, fmt, args);
    }

    public void warn(String fmt, Object... args) {
        log(Log.WARN, fmt, args);
    }

    public void error(String fmt, Object... args) {
        log(Log.ERROR, fmt, args);
    }

    /** Without arguments the text is written as it is; a format that does not fit gets the arguments appended. */
    private void log(int priority, String fmt, Object... args) {
        int n = args != null ? args.length : 0;
        // warn("failed %s", name, e) gives n = 1 and a throwable of e, so only name is formatted.
        // A lone Throwable leaves n = 0, and the text is not formatted.
        Throwable throwable = n > 0 && args[n - 1] instanceof Throwable ? (Throwable) args[--n] : null;
        String message = String.valueOf(fmt);
        if (n > 0) {
            Object[] formatArgs = Arrays.copyOf(args, n);
            try {
                // Locale.US keeps number formatting independent of the device locale.
                message = String.format(Locale.US, message, formatArgs);
            } catch (IllegalFormatException e) {
                for (Object arg : formatArgs) {
                    // Example: "%d" with the argument "x" gives "%d x".
                    message += " " + arg;
                }
            }
        }
        Log.println(priority, tag, throwable != null ? message + '\n' + Log.getStackTraceString(throwable) : message);
    }
}
