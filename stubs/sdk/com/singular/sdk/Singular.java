// Stand-in for the Singular SDK: keeps and logs the events and revenues (no upload); on init, hands the
// passthrough (`_p` query parameter) of the configured link intent's data Uri to the link handler.
package com.singular.sdk;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Singular {
    /** Each event and revenue sent, in order, as one line. */
    public static final List<String> events = Collections.synchronizedList(new ArrayList<>());
    public static String fcmDeviceToken;
    public static SingularConfig config;

    /** Keeps the config and resolves its link intent, if it carries a passthrough. */
    public static void init(Context context, SingularConfig singularConfig) {
        config = singularConfig;
        Log.d("Singular", "init " + singularConfig.apiKey + " user " + singularConfig.customUserId);
        Uri data = singularConfig.linkIntent != null ? singularConfig.linkIntent.getData() : null;
        if (data == null || !data.isHierarchical() || singularConfig.linkHandler == null) return;
        String passthrough = data.getQueryParameter("_p");
        if (passthrough == null) return;
        // The _dl and _p query parameters are read straight from the intent's Uri, so
        // ...?_dl=x&_p=y gives deeplink x and passthrough y, where the Singular SDK resolves the
        // link through its servers.
        SingularLinkParams params = new SingularLinkParams(data.getQueryParameter("_dl"), passthrough);
        new Handler(Looper.getMainLooper()).post(() -> singularConfig.linkHandler.onResolved(params));
    }

    public static void setFCMDeviceToken(String token) {
        fcmDeviceToken = token;
        Log.d("Singular", "FCM token " + token);
    }

    public static void event(String name) {
        keep(name);
    }

    public static void eventJSON(String name, JSONObject args) {
        keep(name + " " + args);
    }

    public static void revenue(String currency, double amount, Object purchase) {
        // The purchase object is ignored; only the currency and amount are kept.
        keep("__iap__ " + currency + " " + amount);
    }

    public static void customRevenue(String eventName, String currency, double amount, String productSku,
                                     String productName, String productCategory, int productQuantity, double productPrice) {
        keep(eventName + " " + currency + " " + amount + " " + productSku + " " + productName + " "
                + productCategory + " " + productQuantity + " " + productPrice);
    }

    public static void adRevenue(SingularAdData data) {
        keep("ad_revenue " + data.platform + " " + data.currency + " " + data.revenue + " " + data.adUnitId + " " + data.networkName);
    }

    private static void keep(String line) {
        events.add(line);
        Log.d("Singular", line);
    }
}
