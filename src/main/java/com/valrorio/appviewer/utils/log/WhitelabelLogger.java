package com.valrorio.appviewer.utils.log;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.Log;

import java.util.IllegalFormatException;
import java.util.Locale;

/**
 * Logger for the app code. Messages are printf-style; a trailing Throwable argument is logged as
 * the exception rather than formatted. Debug messages are written only for debuggable builds once
 * init has run (before init everything is written).
 */
public final class WhitelabelLogger {

    private static final String TAG_PREFIX = "WL/";

    private static volatile boolean debugEnabled = true;

    private final String tag;

    private WhitelabelLogger(String tag) {
        this.tag = tag;
    }

    public static WhitelabelLogger getLogger(String tag) {
        return new WhitelabelLogger(TAG_PREFIX + (tag != null ? tag : "App"));
    }

    /**
     * Reads from the application whether it is a debuggable build, which decides whether debug
     * messages are written.
     */
    public static void init(Context context) {
        if (context == null) {
            return;
        }
        ApplicationInfo info = context.getApplicationInfo();
        debugEnabled = info != null && (info.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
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

    private void log(int priority, String fmt, Object... args) {
        Throwable throwable = null;
        Object[] formatArgs = args;
        if (args != null && args.length > 0 && args[args.length - 1] instanceof Throwable) {
            throwable = (Throwable) args[args.length - 1];
            formatArgs = new Object[args.length - 1];
            System.arraycopy(args, 0, formatArgs, 0, formatArgs.length);
        }

        String message = format(fmt, formatArgs);
        if (throwable != null) {
            message = message + '\n' + Log.getStackTraceString(throwable);
        }
        Log.println(priority, tag, message);
    }

    /**
     * Without arguments the text is written as it is, so a '%' in a plain message is safe. A
     * format that does not fit its arguments is written with the arguments appended.
     */
    private static String format(String fmt, Object[] args) {
        String text = fmt != null ? fmt : "null";
        if (args == null || args.length == 0) {
            return text;
        }
        try {
            return String.format(Locale.US, text, args);
        } catch (IllegalFormatException e) {
            StringBuilder builder = new StringBuilder(text);
            for (Object arg : args) {
                builder.append(' ').append(arg);
            }
            return builder.toString();
        }
    }
}
