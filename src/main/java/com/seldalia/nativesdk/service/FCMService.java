/*
 * Keeps the Firebase Cloud Messaging registration token in the static token field. Both fetchToken
 * and the onNewToken callback overwrite it, so it holds whichever token arrived last, and it stays
 * null until one does. fetchToken also requests a Firebase Installations auth token, but it only
 * logs it. Incoming messages are only logged: onMessageReceived reads their id, data map and
 * notification title and body. subscribeCountryTopic joins a per-country topic.
 */
package com.seldalia.nativesdk.service;

import android.app.Activity;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.google.firebase.installations.FirebaseInstallations;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.seldalia.nativesdk.ActivityTracker;
import com.seldalia.nativesdk.utils.Util;

import java.util.Locale;
import java.util.Map;

/**
 * Get token and receive notification event
 */
public class FCMService extends FirebaseMessagingService {
    /**
     * Static and shared across the process; it is null until a token arrives by either path.
     */
    public static String token;
    public interface TokenCallback {
        void onTokenReceived(String token);
    }

    public static void fetchToken(TokenCallback tokenCallback) {
        // getToken(true) forces a refresh of the installation token, and the result goes only to
        // the log.
        FirebaseInstallations.getInstance().getToken(true).addOnCompleteListener(task -> {
            if (task.isSuccessful() && task.getResult() != null) {
                Util.log("Installation auth token: " + task.getResult().getToken());
            } else {
                Util.log("Unable to get Installation auth token");
            }
        });

        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
            if (!task.isSuccessful()) {
                Util.log("FCM getToken failed, Exception: "+ (task.getException()!= null? task.getException().toString() : ""));
                return;
            }
            String token = task.getResult();
            // An empty token neither replaces the stored one nor reaches the callback. On failure
            // the callback is not called either, so callers cannot rely on it firing.
            if (!TextUtils.isEmpty(token)) {
                FCMService.token = token;
                if (tokenCallback != null) {
                    tokenCallback.onTokenReceived(token);
                }
                Util.log("FCM token: " + FCMService.token);
            }
        });
    }

    @Override
    public final void onMessageReceived(@NonNull RemoteMessage remoteMessage) {
        Activity activity = ActivityTracker.getCurrentActivity();
        // The message id is logged only while an activity is tracked and the app is debuggable.
        // The data and notification lines below depend only on ENABLE_LOG inside Util.log.
        if (activity != null && Util.isDebug(activity)) {
            Util.log("FCM remoteMessage: " + remoteMessage.getMessageId());
        }
        Map<String, String> data = remoteMessage.getData();
        if (data.size() > 0) {
            Util.log("FCM data: " + data);
        }
        RemoteMessage.Notification notification = remoteMessage.getNotification();
        if (notification != null) {
            // A missing title or body shows as "null" in this text.
            String msg = notification.getTitle() + ": " + notification.getBody();
            Util.log("FCM notification " + msg);
        }
    }

    @Override
    public final void onNewToken(@NonNull String token) {
        FCMService.token = token;
    }

    public static void subscribeCountryTopic(String country) {
        if (TextUtils.isEmpty(country)) {
            return;
        }
        // For example, "US" becomes the topic "country_us". Locale.ROOT keeps the lowercasing
        // independent of the device locale. The subscription result is only logged.
        FirebaseMessaging.getInstance().subscribeToTopic("country_"+country.toLowerCase(Locale.ROOT)).addOnCompleteListener(task -> Util.log("FCM subscribe country topic "+task.isSuccessful()));
    }
}
