package com.valrorio.appviewer.utils;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.valrorio.appviewer.utils.log.WhitelabelLogger;
import com.google.android.gms.location.LocationResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Finds the device's position with Android's LocationManager: a recent last known fix is reported
 * at once, then every fix of the enabled GPS and network providers until stop. Needs the location
 * permission; start throws a SecurityException without it.
 */
public class LocationFinder {

    private static final WhitelabelLogger LOG = WhitelabelLogger.getLogger("LocationFinder");

    /** A last known fix older than this is not reported. */
    private static final long MAX_LAST_KNOWN_AGE_MS = 2 * 60 * 1000;

    public interface LocationFinderListener {
        void onLocationResult(LocationResult locationResult);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocationManager locationManager;
    private LocationListener locationListener;

    public void start(Context context, final LocationFinderListener listener) {
        stop();
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null || listener == null) {
            LOG.warn("No location manager or listener");
            return;
        }

        List<String> providers = new ArrayList<>();
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            if (locationManager.getAllProviders().contains(provider) && locationManager.isProviderEnabled(provider)) {
                providers.add(provider);
            }
        }

        locationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                if (location != null && locationListener == this) {
                    listener.onLocationResult(LocationResult.create(Collections.singletonList(location)));
                }
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
                LOG.debug("Location provider %s enabled", provider);
            }

            @Override
            public void onProviderDisabled(String provider) {
                LOG.debug("Location provider %s disabled", provider);
            }
        };

        Location best = null;
        for (String provider : providers) {
            Location last = locationManager.getLastKnownLocation(provider);
            if (last != null && System.currentTimeMillis() - last.getTime() <= MAX_LAST_KNOWN_AGE_MS
                    && (best == null || last.getAccuracy() < best.getAccuracy())) {
                best = last;
            }
        }

        for (String provider : providers) {
            locationManager.requestLocationUpdates(provider, 1000L, 0f, locationListener, Looper.getMainLooper());
        }

        // Reported from the main looper rather than inside start, so the caller finishes its own
        // set-up (e.g. a timeout) before the first result arrives.
        if (best != null) {
            final Location lastKnown = best;
            final LocationListener current = locationListener;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (locationListener == current) {
                        current.onLocationChanged(lastKnown);
                    }
                }
            });
        }
    }

    public void stop() {
        if (locationManager != null && locationListener != null) {
            locationManager.removeUpdates(locationListener);
        }
        locationListener = null;
    }
}
