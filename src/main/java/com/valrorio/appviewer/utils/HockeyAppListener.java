/*
 * HockeyAppListener sets up crash reporting. It sends reports without asking the user. It gives
 * the device UUID as the user id. The description names the environment and the location id read
 * at report time.
 */
package com.valrorio.appviewer.utils;

import android.content.Context;

import com.valrorio.appviewer.MeridianApplication;
import com.valrorio.appviewer.user.UserSession;

import net.hockeyapp.android.CrashManagerListener;

/** Crashes are sent without asking, tagged with this device and the environment and location shown. */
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
        // The device UUID, not a signed-in account, identifies the reporter.
        return UserSession.getDeviceUuid(context).toString();
    }

    @Override
    public String getDescription() {
        // Reading app state can throw while the app is crashing; then the report still gets a
        // description naming the exception class.
        try {
            return "Environment: " + WhitelabelPrefsManager.getInstance().getEnvironment().name()
                    + "\nLocation: " + MeridianApplication.getEditorIdOrEmpty(false);
        } catch (RuntimeException e) {
            return "App state unavailable: " + e.getClass().getSimpleName();
        }
    }
}
