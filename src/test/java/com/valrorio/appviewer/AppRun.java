package com.valrorio.appviewer;

import android.content.Intent;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs the app (README's start command): the stand-in server with the data file -Ddata, the app from its launcher
 * intent, the device's fix -Dlocation=lat,lng if given; prints each screen and dialog reached.
 */
@RunWith(RobolectricTestRunner.class)
public class AppRun {

    @Test
    public void run() throws Exception {
        AppDriver driver = new AppDriver(new String(Files.readAllBytes(Paths.get(System.getProperty("data", "stubs/example-data.json")))));
        driver.out = System.out;
        System.out.println("server: " + driver.server.getBaseUri());
        Intent launch = driver.app.getPackageManager().getLaunchIntentForPackage(driver.app.getPackageName());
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
        driver.stop();
    }
}
