// Stand-in for Firebase Cloud Messaging: a token made once per install (kept in SharedPreferences) and
// the subscribed topics kept in memory; there is no server.
package com.google.firebase.messaging;

import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public class FirebaseMessaging {
    /** The subscribed topics. */
    public static final Set<String> topics = Collections.synchronizedSet(new LinkedHashSet<>());
    private static final FirebaseMessaging instance = new FirebaseMessaging();

    public static FirebaseMessaging getInstance() {
        return instance;
    }

    /** This install's token; fails when FirebaseApp is not initialized. */
    public Task<String> getToken() {
        try {
            return Task.forResult(FirebaseApp.getInstance().installValue("fcm_token"));
        } catch (Exception e) {
            return Task.forException(e);
        }
    }

    public Task<Void> subscribeToTopic(String topic) {
        topics.add(topic);
        Log.d("FirebaseMessaging", "subscribe " + topic);
        return Task.forResult(null);
    }
}
