/*
 * Keeps the open user, the origin user and the purchase count in static fields and mirrors each
 * one to the preferences from NotificationCanceller.getPreferences, so load can restore them after
 * a restart. Setters update memory first and then persist with apply, which writes asynchronously.
 * load fills only the fields that are still null, so values already set in this process take
 * precedence over the cache. Each load call also schedules an order-count fetch 1.5 seconds later
 * on a new Timer, and its result returns through setPurchaseCountData.
 */
package com.seldalia.nativesdk;

import android.app.Activity;
import android.content.Context;

import com.seldalia.nativesdk.lib.NotificationCanceller;
import com.seldalia.nativesdk.model.UserData;

import java.util.Timer;

public final class UserDataStore {
    public static UserData openUserData;
    public static UserData originUserData;
    public static String purchaseCountData;

    public static void setOpenUserData(Activity activity, UserData userData) {
        openUserData = userData;
        NotificationCanceller.getPreferences(activity).edit().putString("open_user_data", openUserData.jsonObject().toString()).apply();
    }

    public static void setOriginUserData(Activity activity, UserData userData) {
        originUserData = userData;
        NotificationCanceller.getPreferences(activity).edit().putString("origin_user_data", originUserData.jsonObject().toString()).apply();
    }

    public static void setPurchaseCountData(Activity activity, String data) {
        purchaseCountData = data;
        NotificationCanceller.getPreferences(activity).edit().putString("user_purchase_count_data", data).apply();
    }

    public static String getOpenUserId() {
        // Before login or load, request builders such as OrderCreateParams get an empty user id
        // here instead of null.
        if (openUserData == null) {
            return "";
        }
        return openUserData.getId();
    }

    public static void load(Context context) {
        if (openUserData == null) {
            String cache = NotificationCanceller.getPreferences(context).getString("open_user_data", null);
            if (cache != null) {
                openUserData = UserData.parseJsonString(cache);
            }
        }
        if (originUserData == null) {
            String cache = NotificationCanceller.getPreferences(context).getString("origin_user_data", null);
            if (cache != null) {
                originUserData = UserData.parseJsonString(cache);
            }
        }
        if (purchaseCountData == null) {
            String cache = NotificationCanceller.getPreferences(context).getString("user_purchase_count_data", null);
            if (cache != null) {
                purchaseCountData = cache;
            }
        }
        new Timer().schedule(new OrderCountTask(), 1500);
    }
}
