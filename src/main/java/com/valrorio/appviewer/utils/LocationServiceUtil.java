package com.valrorio.appviewer.utils;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.os.Build;
import android.provider.Settings;

import com.valrorio.meridian.locationsharing.LocationSharing;

import java.util.HashMap;
import java.util.Map;

/** The location service: whether it is on, asking the user to turn it on, and watching it for bound screens. */
public final class LocationServiceUtil {

    public interface ServiceCallback {
        void onServiceChecked(boolean locationRequestSucceeded);
    }

    public interface Listener {
        void onLocationServiceChanged(boolean enabled);
    }

    private static Watcher pendingRequest;

    /** The watchers of the bound screens, by screen. */
    private static final Map<Context, Watcher> bound = new HashMap<>();

    private LocationServiceUtil() {
    }

    public static boolean isLocationEnabled(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return Build.VERSION.SDK_INT >= 28 ? manager.isLocationEnabled() : hasEnabledProvider(manager);
    }

    /** Whether the location service is on and its GPS or network provider can give a fix. */
    public static boolean isLocationServiceRunning(Context context) {
        return isLocationEnabled(context) && hasEnabledProvider((LocationManager) context.getSystemService(Context.LOCATION_SERVICE));
    }

    private static boolean hasEnabledProvider(LocationManager manager) {
        return manager.isProviderEnabled(LocationManager.GPS_PROVIDER) || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    /** Reports success once the service runs (at once if it does; else via the settings screen), failure without one. */
    public static void requestLocationService(Context context, final ServiceCallback callback) {
        if (isLocationServiceRunning(context)) {
            callback.onServiceChecked(true);
            return;
        }
        cancelLocationRequest(context);
        pendingRequest = new Watcher(context) {
            @Override
            void onChanged(boolean enabled) {
                if (enabled) {
                    callback.onServiceChecked(true);
                }
            }
        };
        register(pendingRequest);
        try {
            context.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
        } catch (ActivityNotFoundException e) {
            cancelLocationRequest(context);
            callback.onServiceChecked(false);
        }
    }

    public static void cancelLocationRequest(Context context) {
        if (pendingRequest != null) {
            pendingRequest.app.unregisterReceiver(pendingRequest);
            pendingRequest = null;
        }
    }

    /** Tells the listener (which may be null) of each change while the screen is bound. */
    public static void bind(Context context, final Listener listener) {
        watch(context, new Watcher(context) {
            @Override
            void onChanged(boolean enabled) {
                if (listener != null) {
                    listener.onLocationServiceChanged(enabled);
                }
            }
        });
    }

    /** While the screen is bound, stops location sharing (and tells the listener) when the service goes off. */
    public static void bind(Context context, final LocationSharing.Listener listener) {
        watch(context, new Watcher(context) {
            @Override
            void onChanged(boolean enabled) {
                if (!enabled && LocationSharing.shared().isUploadingServiceRunning()) {
                    LocationSharing.shared().stopPostingLocationUpdates(app);
                    if (listener != null) {
                        listener.onPostingLocationUpdatesStopped();
                    }
                }
            }
        });
    }

    public static void unbind(Context context) {
        Watcher watcher = bound.remove(context);
        if (watcher != null) {
            watcher.app.unregisterReceiver(watcher);
        }
    }

    /** Binding again replaces the screen's earlier watcher. */
    private static void watch(Context context, Watcher watcher) {
        unbind(context);
        register(watcher);
        bound.put(context, watcher);
    }

    /** Hears only real changes of the service state. */
    private abstract static class Watcher extends BroadcastReceiver {
        final Context app;
        private boolean enabled;

        Watcher(Context context) {
            app = context.getApplicationContext();
            enabled = isLocationServiceRunning(app);
        }

        @Override
        public void onReceive(Context c, Intent intent) {
            if (enabled != isLocationServiceRunning(app)) {
                enabled = !enabled;
                onChanged(enabled);
            }
        }

        abstract void onChanged(boolean enabled);
    }

    private static void register(Watcher watcher) {
        IntentFilter filter = new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION);
        filter.addAction(LocationManager.MODE_CHANGED_ACTION);
        if (Build.VERSION.SDK_INT >= 33) {
            watcher.app.registerReceiver(watcher, filter, Context.RECEIVER_EXPORTED);
        } else {
            watcher.app.registerReceiver(watcher, filter);
        }
    }
}
