// Stand-in for Google Analytics' com.google.android.gms.analytics.GoogleAnalytics (the registry only
// serves an empty shell): the per-app entry point that makes trackers. Hits are kept in each
// Tracker rather than sent to a collection server.
package com.google.android.gms.analytics;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public final class GoogleAnalytics {

    static final String PREFS = "google_analytics";
    static final String KEY_CLIENT_ID = "client_id";

    private static GoogleAnalytics instance;

    private final Context context;

    private GoogleAnalytics(Context context) {
        this.context = context;
    }

    /** The one instance of this process, bound to the application context. */
    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
            instance = new GoogleAnalytics(appContext);
        }
        return instance;
    }

    /** A tracker sending to this property id ("&tid"), with this install's client id ("&cid"). */
    public synchronized Tracker newTracker(String trackingId) {
        return new Tracker(trackingId, getClientId());
    }

    /** A random id made on first use and kept for the life of the app install. */
    synchronized String getClientId() {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String id = prefs.getString(KEY_CLIENT_ID, null);
        if (id == null || id.length() == 0) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString(KEY_CLIENT_ID, id).apply();
        }
        return id;
    }
}
