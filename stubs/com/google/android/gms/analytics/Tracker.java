// Stand-in for Google Analytics' com.google.android.gms.analytics.Tracker (the registry only serves an
// empty shell): holds the parameters common to a property's hits and records every hit it sends.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Tracker {

    private static final String TAG = "GAv4";

    private final Map<String, String> params = new HashMap<>();
    private final List<Map<String, String>> sentHits = new ArrayList<>();
    private volatile boolean exceptionReporting;
    private boolean exceptionHandlerInstalled;

    Tracker(String trackingId, String clientId) {
        params.put("&tid", trackingId);
        params.put("&cid", clientId);
    }

    /** A parameter of this tracker (e.g. "&tid" the property id, "&cid" the client id); null if unset. */
    public synchronized String get(String key) {
        return params.get(key);
    }

    /** Sets a parameter sent with every later hit; a null value removes it. */
    public synchronized void set(String key, String value) {
        if (value == null) {
            params.remove(key);
        } else {
            params.put(key, value);
        }
    }

    /** The application id ("&aid") sent with every hit. */
    public void setAppId(String appId) {
        set("&aid", appId);
    }

    /** The screen name ("&cd") sent with every later hit. */
    public void setScreenName(String screenName) {
        set("&cd", screenName);
    }

    /**
     * When on, an uncaught exception in any thread is sent as a fatal exception hit before the
     * previous handler sees it.
     */
    public synchronized void enableExceptionReporting(boolean enable) {
        exceptionReporting = enable;
        if (enable && !exceptionHandlerInstalled) {
            exceptionHandlerInstalled = true;
            final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                @Override
                public void uncaughtException(Thread thread, Throwable throwable) {
                    if (exceptionReporting) {
                        send(new HitBuilders.ExceptionBuilder()
                                .setDescription(thread.getName() + ": " + Log.getStackTraceString(throwable))
                                .setFatal(true)
                                .build());
                    }
                    if (previous != null) {
                        previous.uncaughtException(thread, throwable);
                    } else {
                        System.err.print("Exception in thread \"" + thread.getName() + "\" ");
                        throwable.printStackTrace(System.err);
                    }
                }
            });
        }
    }

    public boolean isExceptionReportingEnabled() {
        return exceptionReporting;
    }

    /** Sends a hit: the tracker's parameters overlaid with the hit's own (HitBuilder.build()). */
    public void send(Map<String, String> hit) {
        Map<String, String> full;
        synchronized (this) {
            full = new LinkedHashMap<>(params);
            if (hit != null) {
                full.putAll(hit);
            }
            sentHits.add(Collections.unmodifiableMap(full));
        }
        Log.d(TAG, "Hit sent: " + full);
    }

    /** Every hit sent so far, oldest first (a copy). */
    public synchronized List<Map<String, String>> getSentHits() {
        return new ArrayList<>(sentHits);
    }
}
