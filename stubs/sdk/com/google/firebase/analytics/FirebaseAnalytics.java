// Stand-in for Firebase Analytics: keeps and logs the events and user properties, logs the user id (no upload).
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

public class FirebaseAnalytics {
    /** Each logged event as "name {params as JSON}". */
    public static final List<String> events = Collections.synchronizedList(new ArrayList<>());
    public static final Map<String, String> userProperties = new ConcurrentHashMap<>();
    private static final FirebaseAnalytics instance = new FirebaseAnalytics();

    public static FirebaseAnalytics getInstance(Context context) {
        return instance;
    }

    public void setUserId(String id) {
        Log.d("FirebaseAnalytics", "userId " + id);
    }

    /** A null value clears the property. */
    public void setUserProperty(String name, String value) {
        if (value == null) userProperties.remove(name);
        else userProperties.put(name, value);
        Log.d("FirebaseAnalytics", "userProperty " + name + "=" + value);
    }

    public void logEvent(String name, Bundle params) {
        Map<String, Object> map = new TreeMap<>();
        if (params != null) {
            // Every value is stored as its string, so a long 5 shows as "5" in the JSON, not as a
            // number.
            for (String key : params.keySet()) map.put(key, String.valueOf(params.get(key)));
        }
        String event = name + " " + new JSONObject(map);
        events.add(event);
        Log.d("FirebaseAnalytics", "event " + event);
    }
}
