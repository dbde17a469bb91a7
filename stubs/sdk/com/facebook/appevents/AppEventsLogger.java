// Stand-in for the Facebook SDK's AppEventsLogger: keeps and logs each event.
package com.facebook.appevents;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class AppEventsLogger {
    /** Each logged event: its parameters plus "_eventName" and "_valueToSum". */
    public static final List<Bundle> events = new ArrayList<>();

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    public void logEvent(String eventName, double valueToSum, Bundle parameters) {
        Bundle event = parameters == null ? new Bundle() : new Bundle(parameters);
        event.putString("_eventName", eventName);
        event.putDouble("_valueToSum", valueToSum);
        // Kept in memory only; the SDK sends events to Facebook instead.
        events.add(event);
        Log.d("AppEventsLogger", "event " + eventName + " " + valueToSum + " " + parameters);
    }
}
