package com.valrorio.appviewer;

import android.app.Activity;
import android.content.Intent;

import androidx.lifecycle.ProcessLifecycleOwnerInitializer;

import com.valrorio.appviewer.activities.StartupActivity;

import java.net.URL;
import java.nio.charset.StandardCharsets;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Runs the app (README's start command): the stand-in server with the data file -Ddata, the app from its launcher
 * intent (or the link -Dlink), the device's fix -Dlocation=lat,lng if given; prints each screen and dialog reached.
 */
@RunWith(RobolectricTestRunner.class)
public class AppRun {

    @Test
    public void run() throws Exception {
        AppDriver driver = new AppDriver(new String(Files.readAllBytes(Paths.get(System.getProperty("data", "stubs/example-data.json")))));
        driver.out = System.out;
        System.out.println("server: " + driver.server.getBaseUri());
        // The system creates the manifest's lifecycle provider at process start; Robolectric leaves that to the test.
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class, "com.valrorio.campus.lifecycle-process");
        Intent launch = driver.app.getPackageManager().getLaunchIntentForPackage(driver.app.getPackageName());
        String link = System.getProperty("link", "");
        if (!link.isEmpty()) {
            // A link the user taps elsewhere, handed to the app's link filter.
            launch = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(link), driver.app, StartupActivity.class);
        }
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
        JSONArray events = new JSONObject(new String(new URL(driver.server.getBaseUri() + "analytics/events")
                .openStream().readAllBytes(), StandardCharsets.UTF_8)).getJSONArray("results");
        for (int i = 0; i < events.length(); i++) {
            JSONObject event = events.getJSONObject(i).getJSONObject("event");
            System.out.println("analytics at the server: " + events.getJSONObject(i).optString("collection") + " "
                    + event.optString("name", event.optString("searchTerm", "")));
        }
        driver.stop();
    }
}
