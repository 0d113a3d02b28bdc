/*
 * Boots the application under Robolectric and checks the state its start-up leaves: initialized,
 * production environment and editor token, and a notification channel for friends' location
 * sharing. It then resolves the package's launcher intent, checks that it targets StartupActivity,
 * and creates that activity to confirm its splash view is inflated.
 */
package com.valrorio.appviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;

import com.valrorio.appviewer.activities.StartupActivity;
import com.valrorio.appviewer.utils.WhitelabelPrefsManager;
import com.valrorio.campus.R;
import com.valrorio.meridian.Meridian;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @After
    public void tearDown() throws Exception {
        // Runs after each test so whatever AppDriver.reset clears cannot leak into the next test's
        // application.
        AppDriver.reset();
    }

    @Test
    public void applicationStartsAndLauncherOpensStartupActivity() {
        Context context = RuntimeEnvironment.getApplication();
        // Robolectric creates the application and calls its onCreate before the test body, so
        // these checks see the default start-up.
        assertTrue(MeridianApplication.isInitialized());
        assertEquals(WhitelabelPrefsManager.Environment.PRODUCTION, WhitelabelPrefsManager.getInstance().getEnvironment());
        assertEquals("YOUR_PRODUCTION_EDITOR_TOKEN", Meridian.getShared().getEditorToken());
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(nm.getNotificationChannel(context.getString(R.string.friends_location_sharing_title)));

        // Built from the manifest's launcher entry; a null result would fail on the next line.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(StartupActivity.class.getName(), launch.getComponent().getClassName());
        // Only create() runs, so this checks the layout set in onCreate, not later lifecycle
        // steps.
        StartupActivity activity = Robolectric.buildActivity(StartupActivity.class, launch).create().get();
        assertNotNull(activity.findViewById(R.id.startup_splash));
    }
}
