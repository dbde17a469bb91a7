// Stand-in for AppLovin's AppLovinSdk: start-up, the mediation debugger, and the test hooks that make the next MAX
// ad load or show fail.
package com.applovin.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Locale;

public class AppLovinSdk {
    /** Test hook: error code the next MAX ad load of any format fails with; 0 = none. Cleared when used. */
    public static int failNextLoad;
    /** Test hook: error code the next MAX full-screen ad show fails with; 0 = none. Cleared when used. */
    public static int failNextShow;
    /** Test hook: the next MAX rewarded ad shown is hidden before the reward is given. Cleared when used. */
    public static boolean closeNextEarly;

    private static AppLovinSdk instance;

    private boolean initialized;
    /** Set once the mediation debugger has been shown. */
    public boolean mediationDebuggerShown;

    public interface SdkInitializationListener {
        void onSdkInitialized(AppLovinSdkConfiguration configuration);
    }

    public static synchronized AppLovinSdk getInstance(Context context) {
        if (instance == null) {
            instance = new AppLovinSdk();
        }
        return instance;
    }

    /** The stand-in serves every ad itself, so the provider changes nothing. */
    public void setMediationProvider(String provider) {
    }

    /**
     * Initialises on the main looper and answers the listener with the configuration (the device's country).
     */
    public static void initializeSdk(Context context, SdkInitializationListener listener) {
        AppLovinSdk sdk = getInstance(context);
        new Handler(Looper.getMainLooper()).post(() -> {
            sdk.initialized = true;
            // The country comes from the device locale here; AppLovin reports it from its servers.
            listener.onSdkInitialized(new AppLovinSdkConfiguration(Locale.getDefault().getCountry()));
        });
    }

    public boolean isInitialized() {
        return initialized;
    }

    public void showMediationDebugger() {
        // Only records the call; AppLovin opens the debugger screen.
        mediationDebuggerShown = true;
    }
}
