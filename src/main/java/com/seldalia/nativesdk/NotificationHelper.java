/*
 * Posts a local notification that reopens the app's launch activity with the given id attached,
 * using the app's own launcher icon as the large icon. Each call takes a new request code, stores
 * it in preferences through NotificationCanceller, and uses it both as the PendingIntent request
 * code and as the notification id. On Android 8.0 and above it first registers a high-importance
 * channel named after the package. If POST_NOTIFICATIONS is not granted, the notification is
 * dropped after that setup.
 */
package com.seldalia.nativesdk;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.DisplayMetrics;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.seldalia.nativesdk.lib.NotificationCanceller;
import com.seldalia.nativesdk.utils.Util;

public final class NotificationHelper {

    public static volatile NotificationHelper instance;
    public static volatile int requestCode = 0;

    /**
     * Returns false both when the user has disabled notifications and when the lookup throws.
     */
    public static boolean areNotificationsEnabled(Activity activity) {
        boolean enable = false;
        try {
            enable = NotificationManagerCompat.from(activity).areNotificationsEnabled();
        } catch (Exception e) {
            Util.exception(e);
        }
        return enable;
    }

    /**
     * @param context Context
     * @param id      PPNotification ID
     * @param title   PPNotification Title
     * @param content PPNotification Content
     */
    public final void showNotification(Context context, String id, String title, String content) {
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (launchIntent == null) {
            Util.log("PPNotification launchIntent null");
            return;
        }
        // The id rides on the launch intent, so the activity started by a tap can read it from the
        // "pp_notification_id" extra.
        launchIntent.putExtra("pp_notification_id", id);
        // NEW_TASK allows starting the activity from a non-activity context; SINGLE_TOP hands the
        // intent to an instance already on top instead of creating a new one.
        launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        int rCode;
        synchronized (this) {
            // The first call in a process seeds from preferences, 10027 if nothing is stored. Each
            // call then adds 1 to 100 and saves the result, so codes keep rising across restarts,
            // for example 10027 to 10085.
            if (requestCode == 0)
                requestCode = NotificationCanceller.getPreferences(context)
                        .getInt("potato_play_sdk_notice_request_code", 10027);
            requestCode += 1 + (int) (Math.random() * 100);
            NotificationCanceller.getPreferences(context).edit()
                    .putInt("potato_play_sdk_notice_request_code", requestCode).apply();
            // Copying inside the lock keeps the code this call generated, even if a later call
            // changes requestCode.
            rCode = requestCode;
        }

        // A distinct request code keeps this PendingIntent from matching an earlier one built from
        // an equal intent, so a tap delivers this call's id. Reusing the number as the
        // notification id keeps new notifications from replacing earlier ones.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, rCode, launchIntent, Util.getPendingIntentFlag());

        // Below API 26 no channel is created, and the system does not use the channel id.
        String channelId = "";
        // 8.0 or higher (API level 26)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Re-creating a channel that already exists leaves its importance as first set, so
            // repeat calls keep the original channel settings.
            channelId = DeviceInfo.packageName + "potato_play_sdk_notice_id";
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            CharSequence name = DeviceInfo.packageName + "potato_play_sdk_notice_name";
            NotificationChannel channel = new NotificationChannel(channelId, name, NotificationManager.IMPORTANCE_HIGH);
            channel.enableLights(true);
            channel.enableVibration(true);
            notificationManager.createNotificationChannel(channel);
        }

        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(context, channelId)
                        .setSmallIcon(R.drawable.pp_logo_notify_96)
                        .setLargeIcon(getAppIconBitmap(context))
                        .setTicker(title)
                        .setContentTitle(title)
                        .setContentText(content)
                        .setContentIntent(pendingIntent)
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                        .setAutoCancel(true)
                        .setNumber(1);

        // Checked only after the request code was saved and the channel created, so a denied
        // permission still uses up a code.
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            Util.log("PPNotification POST_NOTIFICATIONS not granted.");
            return;
        }

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        notificationManager.notify(rCode, builder.build());
        // NotificationCanceller receives both the caller's id and the numeric notification id, and
        // only after notify has run.
        NotificationCanceller.markShown(context, id, rCode);
    }

    /**
     * Static synchronized, so concurrent calls are serialized on the class. The icon is resolved
     * in order: the launcher icon at the first of five densities that yields a drawable, then
     * PackageManager.loadIcon, then the bundled pp_logo_notify_192 image. The chosen drawable is
     * drawn onto an ARGB_8888 bitmap at its intrinsic size.
     */
    public static synchronized Bitmap getAppIconBitmap(Context context) {
        Drawable appIconDrawable = null;
        PackageManager pm = context.getPackageManager();
        try {
            PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
            Context packageContext = context.createPackageContext(context.getPackageName(), Context.CONTEXT_IGNORE_SECURITY);
            // Tried from the densest down; the loop stops at the first density that yields a
            // drawable.
            int[] densityValues = new int[]{DisplayMetrics.DENSITY_XXXHIGH, DisplayMetrics.DENSITY_XXHIGH,
                    DisplayMetrics.DENSITY_XHIGH, DisplayMetrics.DENSITY_HIGH, DisplayMetrics.DENSITY_TV};
            for (int densityValue : densityValues) {
                try {
                    appIconDrawable = packageContext.getResources().getDrawableForDensity(
                            packageInfo.applicationInfo.icon, densityValue);
                } catch (Resources.NotFoundException notFoundException) {
                    Util.exception(notFoundException);
                    appIconDrawable = null;
                }
                if (appIconDrawable != null) {
                    break;
                }
            }
        } catch (Exception exception) {
            // Failures getting package info or the package context land here and fall through to
            // the loadIcon attempt.
            Util.exception(exception);
            appIconDrawable = null;
        }
        if (appIconDrawable == null) {
            try {
                appIconDrawable = pm.getApplicationInfo(context.getPackageName(), 0).loadIcon(pm);
            } catch (PackageManager.NameNotFoundException e) {
                appIconDrawable = null;
            }
        }
        if (appIconDrawable == null) {
            return BitmapFactory.decodeResource(context.getResources(), R.drawable.pp_logo_notify_192);
        }

        Bitmap bitmap = Bitmap.createBitmap(appIconDrawable.getIntrinsicWidth(), appIconDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Bounds cover the whole canvas, so the drawable fills the bitmap at its intrinsic width
        // and height.
        appIconDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        appIconDrawable.draw(canvas);
        return bitmap;
    }
}
