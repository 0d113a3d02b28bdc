package com.valrorio.appviewer;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.lifecycle.ProcessLifecycleOwnerInitializer;

import com.google.android.gms.analytics.Tracker;
import com.valrorio.appviewer.activities.StartupActivity;
import com.valrorio.meridian.internal.analytics.MeridianAnalyticsTest;


import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/**
 * Runs the app (README's start command): the stand-in server with the data file -Ddata, the app from its launcher
 * intent (or the link -Dlink), the device's fix -Dlocation=lat,lng if given; prints each screen and dialog reached and
 * each request the server answers. The user's part: -Dpermission=deny, -Dlocation-services=off (turned on in the
 * settings screen), -Dbrowser=none, -Dtap=TEXT;TEXT (list entries, buttons), -Dstay=S (seconds more in the app),
 * -Drelaunch=S (the process ends, and the app is launched again S seconds later, the server then serving
 * -Drelaunch-data if given).
 */
@RunWith(RobolectricTestRunner.class)
public class AppRun {

    @Test
    public void run() throws Exception {
        final List<String> taps = new ArrayList<>(Arrays.asList(System.getProperty("tap", "").split(";")));
        taps.remove("");
        AppDriver driver = new AppDriver(read(System.getProperty("data", "stubs/example-data.json"))) {
            private final Set<Object> done = new HashSet<>();

            @Override
            protected boolean act(Activity screen, Dialog dialog, Intent outside) {
                if (outside != null && Settings.ACTION_LOCATION_SOURCE_SETTINGS.equals(outside.getAction())) {
                    report("user: turns location on");
                    shadowOf(app.getSystemService(LocationManager.class)).setLocationEnabled(true);
                    app.sendBroadcast(new Intent(LocationManager.MODE_CHANGED_ACTION));
                    return true;
                }
                ShadowActivity.PermissionsRequest asked = screen == null ? null : shadowOf(screen).getLastRequestedPermission();
                if (asked != null && done.add(asked)) {
                    int[] results = new int[asked.requestedPermissions.length];
                    for (int i = 0; i < results.length; i++) {
                        results[i] = app.checkSelfPermission(asked.requestedPermissions[i]);
                    }
                    report("user: " + (results[0] == 0 ? "allows" : "denies") + " permission request " + asked.requestCode);
                    screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, results);
                    return true;
                }
                for (String text : taps) {
                    View view = dialog != null ? find(dialog.getWindow().getDecorView(), text)
                            : screen != null && !screen.isFinishing() ? find(screen.getWindow().getDecorView(), text) : null;
                    if (view != null && done.add(view)) {
                        report("user: taps " + text);
                        if (view instanceof ListView) {
                            int position = entry((ListView) view, text);
                            ((ListView) view).performItemClick(null, position, position);
                        } else {
                            view.performClick();
                        }
                        return true;
                    }
                }
                return false;
            }
        };
        driver.out = System.out;
        driver.server.logTo(System.out);
        System.out.println("server: " + driver.server.getBaseUri());
        if ("deny".equals(System.getProperty("permission"))) {
            shadowOf(driver.app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        }
        if ("off".equals(System.getProperty("location-services"))) {
            shadowOf(driver.app.getSystemService(LocationManager.class)).setLocationEnabled(false);
        }
        if ("none".equals(System.getProperty("browser"))) {
            shadowOf(driver.app.getPackageManager()).removePackage("org.example.browser");
        }
        // The system creates the manifest's lifecycle provider at process start; Robolectric leaves that to the test.
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class, "com.valrorio.campus.lifecycle-process");
        Intent launch = driver.app.getPackageManager().getLaunchIntentForPackage(driver.app.getPackageName());
        String link = System.getProperty("link", "");
        if (!link.isEmpty()) {
            // A link the user taps elsewhere, handed to the app's link filter.
            launch = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(link), driver.app, StartupActivity.class);
        }
        long relaunch = Long.parseLong(System.getProperty("relaunch", "-1"));
        while (true) {
            String location = System.getProperty("location", "");
            if (!location.isEmpty()) {
                final String[] latLng = location.split(",");
                // The fix arrives once the app has started looking for it.
                new android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        driver.setLocation(Double.parseDouble(latLng[0]), Double.parseDouble(latLng[1]));
                    }
                }, 1000);
            }
            driver.run(launch, 8000);
            if (relaunch < 0) {
                break;
            }
            // The process ends: its screens, statics and timers go; the stored preferences stay.
            driver.destroyAll();
            AppDriver.reset();
            System.out.println("process ended; relaunch in " + relaunch + " s");
            Thread.sleep(relaunch * 1000);
            relaunch = -1;
            if (!System.getProperty("relaunch-data", "").isEmpty()) {
                driver.server.setData(read(System.getProperty("relaunch-data")));
            }
            driver.app.onCreate();
            launch = driver.app.getPackageManager().getLaunchIntentForPackage(driver.app.getPackageName());
        }
        // The user stays in the app; whatever it starts meanwhile is followed.
        AppDriver.await(() -> false, Long.parseLong(System.getProperty("stay", "0")) * 1000);
        Intent started = shadowOf(driver.app).getNextStartedActivity();
        if (started != null) {
            driver.run(started, 8000);
        }
        // The user leaves the app and comes back: the lifecycle listener sends the analytics queue to the server.
        for (ActivityController<? extends Activity> controller : driver.controllers) {
            if (!controller.get().isDestroyed()) {
                controller.pause().stop();
            }
        }
        AppDriver.await(() -> false, 1500);
        for (ActivityController<? extends Activity> controller : driver.controllers) {
            if (!controller.get().isDestroyed()) {
                controller.start().resume();
            }
        }
        AppDriver.await(() -> false, 3000);
        JSONArray events = new JSONObject(driver.analyticsAtServer()).getJSONArray("results");
        for (int i = 0; i < events.length(); i++) {
            JSONObject event = events.getJSONObject(i).getJSONObject("event");
            System.out.println("analytics at the server: " + events.getJSONObject(i).optString("collection") + " "
                    + event.optString("name", event.optString("searchTerm", "")));
        }
        // The Google Analytics stand-in keeps the hits its trackers send.
        for (Tracker tracker : MeridianAnalyticsTest.trackers()) {
            for (Map<String, String> hit : tracker.getSentHits()) {
                System.out.println("Google Analytics hit: " + hit.get("&t") + " " + hit.getOrDefault("&cd", "")
                        + hit.getOrDefault("&ec", "") + " " + hit.getOrDefault("&ea", "") + hit.getOrDefault("&exd", ""));
            }
        }
        driver.stop();
    }

    private static String read(String file) throws Exception {
        return new String(Files.readAllBytes(Paths.get(file)));
    }

    /** The position of the list's entry with that text, else -1. */
    private static int entry(ListView list, String text) {
        for (int i = 0; i < list.getCount(); i++) {
            if (text.equals(String.valueOf(list.getItemAtPosition(i)))) {
                return i;
            }
        }
        return -1;
    }

    /** The shown view whose text (or list entry) is the given one. */
    private static View find(View view, String text) {
        if (!view.isShown()) {
            return null;
        }
        if (view instanceof ListView && entry((ListView) view, text) >= 0) {
            return view;
        }
        if (view instanceof TextView && ((TextView) view).getText().toString().equalsIgnoreCase(text)) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
