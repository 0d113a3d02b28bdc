// Stand-in for the maker's SDK class com.valrorio.meridian.campaigns.CampaignsService: campaign
// monitoring for a location, and this device's stable id.
package com.valrorio.meridian.campaigns;

import android.content.Context;
import android.content.SharedPreferences;

import com.valrorio.meridian.editor.EditorKey;

import java.util.UUID;

public final class CampaignsService {

    private CampaignsService() {}

    /** A random id made on first use and kept for the life of the app install. */
    public static synchronized String getDeviceId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("meridian_campaigns", Context.MODE_PRIVATE);
        String id = prefs.getString("device_id", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("device_id", id).apply();
        }
        return id;
    }

    // The campaign engine is not rebuilt: only which location is monitored is kept.
    private static EditorKey monitored;

    public static EditorKey getMonitoredLocation() {
        return monitored;
    }

    public static void startMonitoring(Context context, EditorKey locationKey) {
        monitored = locationKey;
    }

    public static void stopMonitoring(Context context, boolean forgetLocation) {
        monitored = null;
    }
}
