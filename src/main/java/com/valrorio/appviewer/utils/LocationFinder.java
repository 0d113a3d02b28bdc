/*
 * LocationFinder listens for GPS and network location updates between start and stop, handing each
 * fix to the caller as a one-element LocationResult. start first removes any earlier listener and
 * registers for every enabled provider. It then posts the most accurate fix known from the last
 * two minutes, if there is one. Results are delivered on the main thread. A listener that has been
 * replaced or stopped drops its results, so nothing arrives after stop.
 */
package com.valrorio.appviewer.utils;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.location.LocationResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Reports a recent last known fix, then every GPS and network fix until stop; needs the location permission. */
public class LocationFinder {

    public interface LocationFinderListener {
        void onLocationResult(LocationResult locationResult);
    }

    /**
     * Posts the last-known fix on the main thread, where the provider updates also arrive.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocationManager locationManager;
    private LocationListener locationListener;

    public void start(Context context, final LocationFinderListener listener) {
        // Only one listener is registered at a time; restarting drops the previous one.
        stop();
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        final LocationListener current = locationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                // Drops fixes from a listener that stop or a later start replaced, e.g. a posted
                // last-known fix that runs after stop.
                if (locationListener == this) {
                    listener.onLocationResult(LocationResult.create(Collections.singletonList(location)));
                }
            }

            // Abstract before API 30.
            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };
        List<String> providers = new ArrayList<>();
        Location best = null;
        // Providers that are off are skipped; with none enabled, start registers nothing and
        // reports nothing.
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            if (locationManager.isProviderEnabled(provider)) {
                providers.add(provider);
                Location last = locationManager.getLastKnownLocation(provider);
                // A fix counts only if at most 120000 ms (two minutes) old; the smaller accuracy
                // radius wins. E.g. GPS 30 s old at 15 m and network 10 s old at 40 m gives the
                // GPS fix. A tie keeps GPS, since it is checked first and the test is strict.
                if (last != null && System.currentTimeMillis() - last.getTime() <= 120000
                        && (best == null || last.getAccuracy() < best.getAccuracy())) {
                    best = last;
                }
            }
        }
        for (String provider : providers) {
            // Updates at most every 1000 ms with no minimum distance, so even a device standing
            // still keeps reporting.
            locationManager.requestLocationUpdates(provider, 1000L, 0f, current, Looper.getMainLooper());
        }
        // Posted, so the caller finishes its own set-up (e.g. a timeout) before the first result.
        if (best != null) {
            final Location lastKnown = best;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    current.onLocationChanged(lastKnown);
                }
            });
        }
    }

    /**
     * Before start, or when called again, there is no listener and nothing happens.
     */
    public void stop() {
        if (locationListener != null) {
            locationManager.removeUpdates(locationListener);
            locationListener = null;
        }
    }
}
