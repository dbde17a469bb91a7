/*
 * Handles timer broadcasts whose action is DeviceInfo.packageName plus ".TIMER_ACTION" or
 * ".TIMER_ACTION_REPEATING". The repeating action only logs. The one-shot action reads the id,
 * title and body extras and shows a notification through the shared NotificationHelper, which is
 * created on first use. Broadcasts with no action, or with any other action, are ignored.
 */
package com.seldalia.nativesdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.seldalia.nativesdk.lib.NotificationCanceller;
import com.seldalia.nativesdk.utils.Util;

public final class TimerReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(final Context context, Intent intent) {
        if (intent.getAction() == null) {
            return;
        }

        // This only logs when activities are in front; the notification below is still shown
        // either way.
        if (DeviceInfo.activeActivityCount.get() > 0) {
            Util.log("App is onFront.");
        }

        if (intent.getAction().equals(DeviceInfo.packageName +".TIMER_ACTION_REPEATING")) {
            Util.log("AlarmReceiver action repeating");
        } else if (intent.getAction().equals(DeviceInfo.packageName +".TIMER_ACTION")) {
            Util.log("AlarmReceiver action");

            String id = intent.getStringExtra("id");
            String title = intent.getStringExtra("title");
            String body = intent.getStringExtra("body");

            // Title and body are both required. The id is optional, and when present, any
            // notification already posted under it is cancelled before the new one is shown.
            if (title != null && body != null) {
                if (!TextUtils.isEmpty(id)) {
                    NotificationCanceller.cancel(context, id);
                }

                // Lazily create the shared notification helper
                if (NotificationHelper.instance == null) {
                    synchronized (NotificationHelper.class) {
                        if (NotificationHelper.instance == null) {
                            NotificationHelper.instance = new NotificationHelper();
                        }
                    }
                }
                NotificationHelper.instance.showNotification(context, id, title, body);
            } else {
                Util.log("AlarmReceiver title or body null: " + title + " " + body);
            }
        }
    }

}
