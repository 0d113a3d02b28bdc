// Stand-in for Google Analytics' com.google.android.gms.analytics.GoogleAnalytics (the registry only
// serves an empty shell): the per-app entry point that makes trackers, which keep their hits.
package com.google.android.gms.analytics;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public final class GoogleAnalytics {

    private static GoogleAnalytics instance;

    private final Context context;

    private GoogleAnalytics(Context context) {
        this.context = context;
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics(context.getApplicationContext());
        }
        return instance;
    }

    /** A tracker for this property ("&tid") with this install's random client id ("&cid"). */
    public synchronized Tracker newTracker(String trackingId) {
        SharedPreferences prefs = context.getSharedPreferences("google_analytics", Context.MODE_PRIVATE);
        String clientId = prefs.getString("client_id", null);
        if (clientId == null) {
            clientId = UUID.randomUUID().toString();
            prefs.edit().putString("client_id", clientId).apply();
        }
        return new Tracker(trackingId, clientId);
    }
}
