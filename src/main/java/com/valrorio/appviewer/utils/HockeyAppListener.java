package com.valrorio.appviewer.utils;

import android.content.Context;

import com.valrorio.appviewer.MeridianApplication;
import com.valrorio.appviewer.user.UserSession;

import net.hockeyapp.android.CrashManagerListener;

/**
 * Crash reporting settings: crashes are sent without asking, tagged with this device and the
 * environment and location the app was showing.
 */
public class HockeyAppListener extends CrashManagerListener {

    private final Context context;

    public HockeyAppListener(Context context) {
        this.context = context;
    }

    @Override
    public boolean shouldAutoUploadCrashes() {
        return true;
    }

    @Override
    public String getUserID() {
        return UserSession.getDeviceUuid(context).toString();
    }

    @Override
    public String getDescription() {
        StringBuilder description = new StringBuilder();
        try {
            description.append("Environment: ").append(WhitelabelPrefsManager.getInstance().getEnvironment().name());
            description.append("\nLocation: ").append(MeridianApplication.getEditorIdOrEmpty(false));
        } catch (RuntimeException e) {
            description.append("\nApp state unavailable: ").append(e.getClass().getSimpleName());
        }
        return description.toString();
    }
}
