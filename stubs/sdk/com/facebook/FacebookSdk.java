// Stand-in for the Facebook SDK's FacebookSdk: start-up of the SDK for the app.
package com.facebook;

import android.content.Context;
import android.util.Log;

public final class FacebookSdk {
    /** Sets the SDK up for the app's context. */
    public static void sdkInitialize(Context context) {
        // Only logs here; nothing is set up.
        Log.d("FacebookSdk", "initialized for " + context.getPackageName());
    }
}
