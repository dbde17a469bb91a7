/*
 * Fetches the remote version configuration while a loading overlay covers the activity, and always
 * dismisses the overlay before passing the result on. loadConfig signs a package and platform
 * request and calls the VERSION endpoint. loadConfigDict instead asks SettingsManager for the app
 * version as a map.
 */
package com.seldalia.nativesdk;

import android.app.Activity;

import com.seldalia.nativesdk.interfaces.CommonDictCompleteListener;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public final class ConfigLoader {
    public static void loadConfig(Activity activity, HttpHelper.HttpCallback listener) {
        HashMap<String, String> postData = new HashMap<String, String>() {{
            put("package_name", DeviceInfo.packageName);
            put("platform", "Android");
        }};
        // Adds the nonce and token to postData in place, so it must run after every other
        // parameter has been set.
        RequestSigner.sign(postData, "T3Blc2Uvc0xQT2E1UTNVdnArcVFCeGlncCtVaWFjeFg=");

        HashMap<String, Object> options = new HashMap<>();
        // Only the connect timeout is overridden, with the value 10.
        options.put("connectTimeout", 10);
        LoadingOverlay.getInstance().display(activity);

        HttpHelper.get(ApiConstants.buildUrl("VERSION"), postData, options, (success, data) -> onConfigResult(activity, listener, success, data));
    }

    public static void loadConfigDict(Activity activity, CommonDictCompleteListener listener) {
        LoadingOverlay.getInstance().display(activity);
        SettingsManager.loadAppVersion((resultCode, dataMap) -> onConfigDictResult(activity, listener, resultCode, dataMap));
    }

    /**
     * listener must be non-null. It is called only after the overlay has been dismissed.
     */
    public static void onConfigDictResult(Activity activity, CommonDictCompleteListener listener, int resultCode, Map dataMap) {
        LoadingOverlay.getInstance().dismiss(activity);
        listener.onComplete(resultCode, dataMap);
    }

    public static void onConfigResult(Activity activity, HttpHelper.HttpCallback listener, boolean success, JSONObject data) {
        LoadingOverlay.getInstance().dismiss(activity);
        listener.onResult(success, data);
    }
}
