package com.valrorio.appviewer.utils;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.os.Build;
import android.provider.Settings;

import com.valrorio.appviewer.utils.log.WhitelabelLogger;
import com.valrorio.meridian.locationsharing.LocationSharing;

import java.util.HashMap;
import java.util.Map;

/**
 * The device's location service: whether it is on, asking the user to turn it on, and watching it
 * while a screen is bound.
 */
public final class LocationServiceUtil {

    private static final WhitelabelLogger LOG = WhitelabelLogger.getLogger("LocationServiceUtil");

    /** Told whether the location service could be turned on. */
    public interface ServiceCallback {
        void onServiceChecked(boolean locationRequestSucceeded);
    }

    /** Told when the location service of a bound screen goes on or off. */
    public interface Listener {
        void onLocationServiceChanged(boolean enabled);
    }

    /** The one pending request to turn the location service on. */
    private static BroadcastReceiver pendingRequest;
    private static Context pendingRequestContext;

    /** The watchers of the bound screens, by screen. */
    private static final Map<Context, BroadcastReceiver> bound = new HashMap<>();

    private LocationServiceUtil() {
    }

    /**
     * Whether the device's location setting is on.
     */
    public static boolean isLocationEnabled(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null) {
            return false;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return locationManager.isLocationEnabled();
        }
        return hasEnabledProvider(locationManager);
    }

    /**
     * Whether the location service is on and one of its providers (GPS or network) can give a fix.
     */
    public static boolean isLocationServiceRunning(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return locationManager != null && isLocationEnabled(context) && hasEnabledProvider(locationManager);
    }

    private static boolean hasEnabledProvider(LocationManager locationManager) {
        return isProviderEnabled(locationManager, LocationManager.GPS_PROVIDER)
                || isProviderEnabled(locationManager, LocationManager.NETWORK_PROVIDER);
    }

    private static boolean isProviderEnabled(LocationManager locationManager, String provider) {
        try {
            return locationManager.isProviderEnabled(provider);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /**
     * Reports at once when the location service is running. Otherwise it opens the location
     * settings and reports success once the user has turned the service on; it reports failure
     * when the settings cannot be opened. The request stays pending until cancelLocationRequest.
     */
    public static void requestLocationService(final Context context, final ServiceCallback callback) {
        if (isLocationServiceRunning(context)) {
            callback.onServiceChecked(true);
            return;
        }

        cancelLocationRequest(context);

        final Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                if (pendingRequest == this && isLocationServiceRunning(appContext)) {
                    LOG.info("Location service turned on");
                    callback.onServiceChecked(true);
                }
            }
        };
        register(appContext, receiver);
        synchronized (LocationServiceUtil.class) {
            pendingRequest = receiver;
            pendingRequestContext = appContext;
        }

        Intent settings = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        if (!(context instanceof android.app.Activity)) {
            settings.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(settings);
        } catch (ActivityNotFoundException e) {
            LOG.warn("No location settings screen", e);
            cancelLocationRequest(context);
            callback.onServiceChecked(false);
        }
    }

    /**
     * Drops the pending request to turn the location service on, if any.
     */
    public static void cancelLocationRequest(Context context) {
        BroadcastReceiver receiver;
        Context receiverContext;
        synchronized (LocationServiceUtil.class) {
            receiver = pendingRequest;
            receiverContext = pendingRequestContext;
            pendingRequest = null;
            pendingRequestContext = null;
        }
        if (receiver != null) {
            unregister(receiverContext, receiver);
        }
    }

    /**
     * Watches the location service while the screen is bound; the listener (which may be null)
     * hears each change. Binding again replaces the earlier watcher of the same screen.
     */
    public static void bind(Context context, final Listener listener) {
        final Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        bindReceiver(context, appContext, new ServiceStateReceiver(appContext) {
            @Override
            void onServiceChanged(boolean enabled) {
                if (listener != null) {
                    listener.onLocationServiceChanged(enabled);
                }
            }
        });
    }

    /**
     * Watches the location service while the screen is bound. Location sharing cannot post without
     * it, so when the service goes off, posting stops and the listener hears it.
     */
    public static void bind(Context context, final LocationSharing.Listener listener) {
        final Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        bindReceiver(context, appContext, new ServiceStateReceiver(appContext) {
            @Override
            void onServiceChanged(boolean enabled) {
                if (!enabled && LocationSharing.shared().isUploadingServiceRunning()) {
                    LOG.info("Location service off, location sharing stops");
                    LocationSharing.shared().stopPostingLocationUpdates(appContext);
                    if (listener != null) {
                        listener.onPostingLocationUpdatesStopped();
                    }
                }
            }
        });
    }

    /**
     * Stops watching the location service for the screen.
     */
    public static void unbind(Context context) {
        BroadcastReceiver receiver;
        synchronized (bound) {
            receiver = bound.remove(context);
        }
        if (receiver != null) {
            unregister(((ServiceStateReceiver) receiver).context, receiver);
        }
    }

    private static void bindReceiver(Context key, Context appContext, ServiceStateReceiver receiver) {
        unbind(key);
        register(appContext, receiver);
        synchronized (bound) {
            bound.put(key, receiver);
        }
    }

    /**
     * Reports only real changes of the service state.
     */
    private abstract static class ServiceStateReceiver extends BroadcastReceiver {
        final Context context;
        private boolean lastEnabled;

        ServiceStateReceiver(Context context) {
            this.context = context;
            this.lastEnabled = isLocationServiceRunning(context);
        }

        @Override
        public void onReceive(Context c, Intent intent) {
            boolean enabled = isLocationServiceRunning(context);
            if (enabled != lastEnabled) {
                lastEnabled = enabled;
                onServiceChanged(enabled);
            }
        }

        abstract void onServiceChanged(boolean enabled);
    }

    private static void register(Context context, BroadcastReceiver receiver) {
        IntentFilter filter = new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION);
        filter.addAction(LocationManager.MODE_CHANGED_ACTION);
        if (Build.VERSION.SDK_INT >= 33) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
    }

    private static void unregister(Context context, BroadcastReceiver receiver) {
        try {
            context.unregisterReceiver(receiver);
        } catch (IllegalArgumentException e) {
            LOG.debug("Receiver was not registered");
        }
    }
}
