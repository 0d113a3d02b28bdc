/*
 * Posts a notification on the channel named by channelTitle, using that title's hash as the
 * notification id and as the request code of both pending intents. Tapping the notification
 * reopens the class of the given context. The action sends a broadcast to a receiver that show
 * registers lazily, so the pause action works only after show has run in the process. The receiver
 * stops location updates, stores sharing as off and cancels the notification whose id came with
 * the broadcast.
 */
package com.valrorio.appviewer.utils;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.valrorio.meridian.locationsharing.LocationSharing;

/** Posts the location-sharing notification, whose action pauses the sharing. */
public final class NotificationHelper {

    /**
     * The filter and the pause intent both use this string, so they must stay equal.
     */
    private static final String ACTION_PAUSE_SHARING = "com.valrorio.appviewer.action.PAUSE_LOCATION_SHARING";

    /** The application context the pause receiver is registered with. */
    private static Context receiverContext;

    private NotificationHelper() {
    }

    /** Posts on channel channelTitle; a tap returns to the screen, the action pauses sharing and removes it. */
    public static void show(Resources resources, Context context, int icon, String channelTitle, String title, String text, String actionText) {
        Context app = context.getApplicationContext();
        // Re-showing with the same channel title reuses this id, so the old notification and its
        // pending intents are replaced. The hash may be negative; it is only used as an id and a
        // request code.
        int id = channelTitle.hashCode();
        // Repeated calls with the same application context skip registration, so receivers do not
        // pile up.
        if (receiverContext != app) {
            receiverContext = app;
            BroadcastReceiver receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context c, Intent intent) {
                    // Stops first, then stores false, so isLocationSharingEnabled reads false
                    // after a pause.
                    LocationSharing.shared().stopPostingLocationUpdates(c);
                    WhitelabelPrefsManager.getInstance().setSharingLocation(false);
                    // A broadcast without the extra cancels id 0.
                    NotificationManagerCompat.from(c).cancel(intent.getIntExtra("notification_id", 0));
                }
            };
            IntentFilter filter = new IntentFilter(ACTION_PAUSE_SHARING);
            // From API 33 the receiver is registered as not exported; older versions use the
            // two-argument form.
            if (Build.VERSION.SDK_INT >= 33) {
                app.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                app.registerReceiver(receiver, filter);
            }
        }
        // FLAG_UPDATE_CURRENT refreshes the extras of an existing intent with the same request
        // code. The immutable flag is added only from API 23.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0);
        // SINGLE_TOP with CLEAR_TOP brings back an existing instance of that class and removes
        // activities above it, instead of stacking a new one.
        Intent open = new Intent(context, context.getClass()).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // setPackage keeps the broadcast inside this app, where the not-exported receiver can get
        // it. The id extra tells the receiver what to cancel.
        Intent pause = new Intent(ACTION_PAUSE_SHARING).setPackage(app.getPackageName()).putExtra("notification_id", id);
        // Because of setOnlyAlertOnce, re-posting under the same id updates the notification
        // without alerting again.
        NotificationManagerCompat.from(app).notify(id, new NotificationCompat.Builder(app, channelTitle)
                .setSmallIcon(icon)
                .setLargeIcon(BitmapFactory.decodeResource(resources, icon))
                .setContentTitle(title)
                .setContentText(text)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .setOnlyAlertOnce(true)
                .setContentIntent(PendingIntent.getActivity(app, id, open, flags))
                .addAction(icon, actionText, PendingIntent.getBroadcast(app, id, pause, flags))
                .build());
    }
}
