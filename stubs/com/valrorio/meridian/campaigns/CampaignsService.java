// Stand-in for the maker's SDK class com.valrorio.meridian.campaigns.CampaignsService: campaign
// monitoring for a location, and this device's stable id.
package com.valrorio.meridian.campaigns;

import android.content.Context;
import android.content.SharedPreferences;

import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.internal.util.Strings;
import com.valrorio.meridian.log.MeridianLogger;

import java.util.UUID;

/**
 * Keeps which location's campaigns are monitored (remembered in SharedPreferences) and whether
 * monitoring is running in this process.
 */
public final class CampaignsService {

    static final String PREFS = "meridian_campaigns";
    static final String KEY_DEVICE_ID = "device_id";
    static final String KEY_LOCATION_ID = "monitored_location_id";

    private static final MeridianLogger LOG = MeridianLogger.forTag("CampaignsService");

    private static volatile boolean monitoring;

    private CampaignsService() {}

    /** A random id made on first use and kept for the life of the app install. */
    public static synchronized String getDeviceId(Context context) {
        SharedPreferences prefs = prefs(context);
        String id = prefs.getString(KEY_DEVICE_ID, null);
        if (Strings.isNullOrEmpty(id)) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString(KEY_DEVICE_ID, id).apply();
        }
        return id;
    }

    /** Monitors the campaigns of this location (replacing any other); a null key starts nothing. */
    public static synchronized void startMonitoring(Context context, EditorKey locationKey) {
        if (locationKey == null || Strings.isNullOrEmpty(locationKey.getId())) {
            LOG.w("No location to monitor campaigns for");
            return;
        }
        prefs(context).edit().putString(KEY_LOCATION_ID, locationKey.getId()).apply();
        monitoring = true;
        LOG.d("Monitoring campaigns of %s", locationKey.getId());
    }

    /**
     * Stops monitoring. With forgetLocation the remembered location is erased too; without it,
     * getMonitoredLocation still names the location last monitored.
     */
    public static synchronized void stopMonitoring(Context context, boolean forgetLocation) {
        monitoring = false;
        if (forgetLocation) {
            prefs(context).edit().remove(KEY_LOCATION_ID).apply();
        }
        LOG.d("Stopped monitoring campaigns%s", forgetLocation ? " and forgot the location" : "");
    }

    public static boolean isMonitoring() {
        return monitoring;
    }

    /** The location last given to startMonitoring, unless it was forgotten; null otherwise. */
    public static EditorKey getMonitoredLocation(Context context) {
        String id = prefs(context).getString(KEY_LOCATION_ID, null);
        return Strings.isNullOrEmpty(id) ? null : EditorKey.forApp(id);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
