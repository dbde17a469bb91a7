/*
 * Wraps Firebase Remote Config for one activity and hands all values to the caller as a string
 * map. The constructor initializes Firebase, sets the minimum fetch interval from a resource and
 * loads the XML defaults. fetchConfig returns the static cache when one exists; otherwise it
 * fetches, activates and copies every value into a new map, which is cached only on success. After
 * a successful fetch, later calls in the process get the cached map and never fetch again, because
 * the cache is not cleared.
 */
package com.seldalia.nativesdk;

import android.app.Activity;
import android.text.TextUtils;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigValue;
import com.seldalia.nativesdk.utils.Util;

import java.util.HashMap;
import java.util.Map;

public final class RemoteConfigHelper {
    public final FirebaseRemoteConfig remoteConfig;

    // Cache for already loaded config values
    public static HashMap cachedConfig = null;

    // Context of the activity
    public final Activity activity;

    public RemoteConfigHelper(Activity activity) {
        this.activity = activity;

        FirebaseApp.initializeApp(activity);

        remoteConfig = FirebaseRemoteConfig.getInstance();
        int updateInterval = 0;
        String interval = activity.getString(R.string.remote_config_second);
        if (!TextUtils.isEmpty(interval)) {
            try {
                int parsedInterval = Integer.parseInt(interval);
                // Only a value from 1 to 86400 seconds is used. For example, "3600" gives one
                // hour, while "0", "90000" or a non-number leave the library's default interval.
                if (parsedInterval > 0 && parsedInterval <= 86400) {
                    updateInterval = parsedInterval;
                }
            } catch (Exception e) {
                Util.exception(e);
            }
        }
        FirebaseRemoteConfigSettings.Builder configBuilder = new FirebaseRemoteConfigSettings.Builder();
        if (updateInterval > 0) {
            configBuilder.setMinimumFetchIntervalInSeconds(updateInterval);
        }
        remoteConfig.setConfigSettingsAsync(configBuilder.build());
        remoteConfig.setDefaultsAsync(R.xml.remote_config_defaults);
    }

    // Fetches the remote config values and passes them to the callback
    public final void fetchConfig(RemoteConfigCallback callback) {
        // With a null callback this check fails even when a cache exists, so a fetch still runs.
        if (cachedConfig != null && callback != null) {
            // Return cached values if already loaded
            callback.onConfigLoaded(cachedConfig);
            return;
        }

        // While the activity is not live, nothing is fetched and the callback is never called. The
        // listener is tied to the activity, so it may not fire if the activity stops first.
        if (remoteConfig != null && Util.isLive(activity)) {
            remoteConfig.fetchAndActivate()
                    .addOnCompleteListener(activity,
                            task -> onFetchComplete(callback, task));
        }
    }

    private void onFetchComplete(RemoteConfigCallback callback, Task<Boolean> task) {
        HashMap<String, String> configMap = new HashMap<>();
        if (task.isSuccessful()) {
            // The result is true when fetched values were newly activated, but the values are read
            // either way.
            boolean updated = task.getResult();

            // Retrieve all values and store them in a HashMap
            Map<String, FirebaseRemoteConfigValue> allConfigs = remoteConfig.getAll();
            for (Map.Entry<String, FirebaseRemoteConfigValue> entry : allConfigs.entrySet()) {
                configMap.put(entry.getKey(), entry.getValue().asString());
            }

            cachedConfig = configMap;  // Cache the values for future use
            Util.log("RemoteConfig updated: " + updated);
        } else {
            Util.log("RemoteConfig Fetch failed");
        }

        // Return the config values
        if (callback != null) {
            callback.onConfigLoaded(configMap);
        }
    }

    // Callback interface to handle the returned values
    public interface RemoteConfigCallback {
        void onConfigLoaded(Map<String, String> configMap);
    }
}
