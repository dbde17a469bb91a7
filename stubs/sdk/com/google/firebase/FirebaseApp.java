// Stand-in for Firebase's FirebaseApp: holds the application context for the other Firebase stand-ins.
package com.google.firebase;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class FirebaseApp {
    private static FirebaseApp instance;
    private final Context context;

    private FirebaseApp(Context context) {
        this.context = context;
    }

    /** Keeps the application context; a later call with another application (a new test) replaces it. */
    public static synchronized FirebaseApp initializeApp(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app) instance = new FirebaseApp(app);
        return instance;
    }

    /** The app made by initializeApp; throws when there is none yet. */
    public static synchronized FirebaseApp getInstance() {
        if (instance == null) throw new IllegalStateException("FirebaseApp is not initialized");
        return instance;
    }

    public Context getApplicationContext() {
        return context;
    }

    /** A random value made once per install and kept under the key in the app's preferences. */
    public synchronized String installValue(String key) {
        SharedPreferences prefs = context.getSharedPreferences("firebase_stand_in", Context.MODE_PRIVATE);
        String value = prefs.getString(key, null);
        if (value == null) {
            value = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString(key, value).apply();
        }
        return value;
    }
}
