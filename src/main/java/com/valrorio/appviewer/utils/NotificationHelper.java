package com.valrorio.appviewer.utils;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.res.ResourcesCompat;

import com.valrorio.appviewer.utils.log.WhitelabelLogger;
import com.valrorio.meridian.locationsharing.LocationSharing;

/**
 * Posts the location-sharing notification. Its action pauses the sharing.
 */
public final class NotificationHelper {

    private static final WhitelabelLogger LOG = WhitelabelLogger.getLogger("NotificationHelper");

    static final String ACTION_PAUSE_SHARING = "com.valrorio.appviewer.action.PAUSE_LOCATION_SHARING";
    private static final String EXTRA_NOTIFICATION_ID = "notification_id";

    private static BroadcastReceiver pauseReceiver;
    private static Context pauseReceiverContext;

    private NotificationHelper() {
    }

    /**
     * Posts on the channel whose id is channelTitle (the channel the application creates). Tapping
     * the notification returns to the posting screen; its action, labelled actionText, pauses
     * location sharing and removes the notification.
     */
    public static void show(Resources resources, Context context, int icon, String channelTitle, String title, String text, String actionText) {
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        int notificationId = channelTitle != null ? channelTitle.hashCode() : 0;
        registerPauseReceiver(appContext);

        int immutable = Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0;

        Intent openIntent;
        if (context instanceof Activity) {
            openIntent = new Intent(context, context.getClass());
            openIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        } else {
            openIntent = appContext.getPackageManager().getLaunchIntentForPackage(appContext.getPackageName());
        }
        PendingIntent contentIntent = openIntent != null
                ? PendingIntent.getActivity(appContext, notificationId, openIntent, PendingIntent.FLAG_UPDATE_CURRENT | immutable)
                : null;

        Intent pauseIntent = new Intent(ACTION_PAUSE_SHARING);
        pauseIntent.setPackage(appContext.getPackageName());
        pauseIntent.putExtra(EXTRA_NOTIFICATION_ID, notificationId);
        PendingIntent pausePending = PendingIntent.getBroadcast(appContext, notificationId, pauseIntent, PendingIntent.FLAG_UPDATE_CURRENT | immutable);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(appContext, channelTitle)
                .setSmallIcon(icon)
                .setContentTitle(title)
                .setContentText(text)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setOnlyAlertOnce(true)
                .addAction(icon, actionText, pausePending);
        if (contentIntent != null) {
            builder.setContentIntent(contentIntent);
        }
        Bitmap largeIcon = drawableToBitmap(resources, icon, appContext);
        if (largeIcon != null) {
            builder.setLargeIcon(largeIcon);
        }

        try {
            NotificationManagerCompat.from(appContext).notify(notificationId, builder.build());
        } catch (SecurityException e) {
            LOG.warn("Not allowed to post notifications", e);
        }
    }

    private static Bitmap drawableToBitmap(Resources resources, int id, Context context) {
        Drawable drawable;
        try {
            drawable = ResourcesCompat.getDrawable(resources, id, context.getTheme());
        } catch (Resources.NotFoundException e) {
            return null;
        }
        if (drawable == null || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    private static synchronized void registerPauseReceiver(Context appContext) {
        // Registered once per application context.
        if (pauseReceiver != null && pauseReceiverContext == appContext) {
            return;
        }
        pauseReceiverContext = appContext;
        pauseReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                LOG.info("Location sharing paused from the notification");
                LocationSharing.shared().stopPostingLocationUpdates(context);
                WhitelabelPrefsManager.getInstance().setSharingLocation(false);
                NotificationManagerCompat.from(context).cancel(intent.getIntExtra(EXTRA_NOTIFICATION_ID, 0));
            }
        };
        IntentFilter filter = new IntentFilter(ACTION_PAUSE_SHARING);
        if (Build.VERSION.SDK_INT >= 33) {
            appContext.registerReceiver(pauseReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            appContext.registerReceiver(pauseReceiver, filter);
        }
    }
}
