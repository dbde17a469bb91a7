// Stand-in for Firebase Remote Config: there is no server, so the values are the defaults loaded from
// an xml resource (<defaultsMap><entry><key/><value/></entry></defaultsMap>) and a fetch answers success.
package com.google.firebase.remoteconfig;

import android.content.res.XmlResourceParser;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;

import org.xmlpull.v1.XmlPullParser;

import java.util.HashMap;
import java.util.Map;

public class FirebaseRemoteConfig {
    private static FirebaseRemoteConfig instance;
    private final Map<String, String> defaults = new HashMap<>();

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) instance = new FirebaseRemoteConfig();
        return instance;
    }

    /** There is no server, so the settings change nothing. */
    public Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        return Task.forResult(null);
    }

    /** Replaces the defaults with the entries of the xml resource, read through the app's Resources. */
    public Task<Void> setDefaultsAsync(int xmlResId) {
        Map<String, String> map = new HashMap<>();
        try (XmlResourceParser parser = FirebaseApp.getInstance().getApplicationContext().getResources().getXml(xmlResId)) {
            String key = null;
            String value = null;
            for (int type = parser.getEventType(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
                if (type == XmlPullParser.START_TAG && "key".equals(parser.getName())) {
                    key = parser.nextText();
                } else if (type == XmlPullParser.START_TAG && "value".equals(parser.getName())) {
                    value = parser.nextText();
                } else if (type == XmlPullParser.END_TAG && "entry".equals(parser.getName())) {
                    if (key != null) map.put(key, value == null ? "" : value);
                    key = null;
                    value = null;
                }
            }
        } catch (Exception e) {
            return Task.forException(e);
        }
        synchronized (defaults) {
            defaults.clear();
            defaults.putAll(map);
        }
        return Task.forResult(null);
    }

    /** Succeeds; the answer is false since no fetched values are ever activated. */
    public Task<Boolean> fetchAndActivate() {
        return Task.forResult(false);
    }

    /**
     * Firebase's getAll also holds activated fetched values; here only the defaults exist.
     */
    public Map<String, FirebaseRemoteConfigValue> getAll() {
        Map<String, FirebaseRemoteConfigValue> all = new HashMap<>();
        synchronized (defaults) {
            for (Map.Entry<String, String> entry : defaults.entrySet()) {
                String value = entry.getValue();
                all.put(entry.getKey(), () -> value);
            }
        }
        return all;
    }
}
