// Stand-in for Google Mobile Ads' MobileAds: start-up, request configuration, the ad inspector, and the test hooks
// that make the next ad load or show fail.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.ads.initialization.AdapterStatus;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

public class MobileAds {
    /** Test hook: error code the next ad load of any format fails with; 0 = none. Cleared when used. */
    public static int failNextLoad;
    /** Test hook: error code the next full-screen ad show fails with; 0 = none. Cleared when used. */
    public static int failNextShow;
    /** Test hook: the next rewarded ad shown is closed before the reward is earned. Cleared when used. */
    public static boolean closeNextEarly;
    /** Set once the ad inspector has been opened. */
    public static boolean adInspectorOpened;

    /**
     * Answers the listener on the main looper with the status of the stand-in itself, ready, with the time it took.
     */
    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        long start = SystemClock.elapsedRealtime();
        post(() -> {
            Map<String, AdapterStatus> map = new HashMap<>();
            map.put(MobileAds.class.getName(), new AdapterStatus(AdapterStatus.State.READY, "",
                    (int) (SystemClock.elapsedRealtime() - start)));
            listener.onInitializationComplete(new InitializationStatus(map));
        });
    }

    /** The stand-in serves every device alike, so the test device ids change nothing. */
    public static void setRequestConfiguration(RequestConfiguration configuration) {
    }

    /**
     * Opens the inspector (records it) and answers the listener on the main looper with no error once it is closed.
     */
    public static void openAdInspector(Context context, OnAdInspectorClosedListener listener) {
        adInspectorOpened = true;
        // Closes at once with no screen shown, unlike the SDK, which calls back only when the user
        // closes the inspector, with an error when the device is not a test device.
        post(() -> listener.onAdInspectorClosed(null));
    }

    static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /**
     * Answers a load on the main looper: with the error failNextLoad asks for, else with null (loaded).
     */
    static void answerLoad(Consumer<LoadAdError> answer) {
        int code = failNextLoad;
        failNextLoad = 0;
        post(() -> answer.accept(code == 0 ? null : new LoadAdError(code, "Ad failed to load")));
    }

    /**
     * Takes the error failNextShow asks for, or null when the show may go on.
     */
    static AdError takeShowError() {
        int code = failNextShow;
        failNextShow = 0;
        return code == 0 ? null : new AdError(code, "Ad failed to show");
    }
}
