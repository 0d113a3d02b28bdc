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

    private final Map<String, String> params = new HashMap<>();
    private final List<Map<String, String>> sentHits = new ArrayList<>();

    Tracker(String trackingId, String clientId) {
        params.put("&tid", trackingId);
        params.put("&cid", clientId);
    }

    /** A parameter of every hit, e.g. "&tid" (property id) or "&cid" (client id). */
    public synchronized String get(String key) {
        return params.get(key);
    }

    public synchronized void setAppId(String appId) {
        params.put("&aid", appId);
    }

    /** Sent as "&cd" with every later hit. */
    public synchronized void setScreenName(String screenName) {
        params.put("&cd", screenName);
    }

    /** When on, an uncaught exception is sent as a fatal exception hit before the previous handler sees it. */
    public void enableExceptionReporting(boolean enable) {
        if (!enable) {
            return;
        }
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable throwable) {
                send(new HitBuilders.ExceptionBuilder()
                        .setDescription(thread.getName() + ": " + Log.getStackTraceString(throwable))
                        .set("&exf", "1").build());
                if (previous != null) {
                    previous.uncaughtException(thread, throwable);
                } else {
                    throwable.printStackTrace();
                }
            }
        });
    }

    /** Records the tracker's parameters overlaid with the hit's own. */
    public synchronized void send(Map<String, String> hit) {
        Map<String, String> full = new LinkedHashMap<>(params);
        full.putAll(hit);
        sentHits.add(Collections.unmodifiableMap(full));
    }

    /** Every hit sent so far, oldest first (a copy). */
    public synchronized List<Map<String, String>> getSentHits() {
        return new ArrayList<>(sentHits);
    }
}
