/*
 * Small device and support helpers that are called with the current Activity: a version toast
 * gated by a resource flag, a one-shot vibration, a clipboard copy with toast feedback, and the
 * in-app support web page. openSupportPage collects user, version, purchase and device details
 * into a JSON object. It Base64-encodes that object into the page URL and launches WebViewActivity
 * with the URL and a title. The SystemInformation instance it reads is created lazily under
 * SystemInformation.LOCK and shared with other callers.
 */
package com.seldalia.nativesdk;

import android.app.Activity;
import android.app.Service;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.text.TextUtils;

import com.seldalia.nativesdk.manager.WebViewActivity;
import com.seldalia.nativesdk.utils.Util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class AppActions {
    public static void showVersionTips(Activity activity) {
        if (!Util.isEnable(activity, R.string.PP_version_tips_enable)) {
            return;
        }

        // Shows the version name followed by the code in parentheses, for example "1.2.0 (120)"
        // after the localized label.
        String msg = String.format("%s: %s (%s)", activity.getString(R.string.pp_current_version), DeviceInfo.versionName, DeviceInfo.versionCode);
        Util.toast(activity, msg);
    }

    public static void vibrate(Activity activity, String value) {
        // value must be empty or a decimal integer of milliseconds. Empty or "0" falls back to 150
        // ms, while non-numeric text makes parseInt throw.
        long time = TextUtils.isEmpty(value) ? 0 : Integer.parseInt(value);
        if (0 == time) {
            time = 150;
        }

        Vibrator vibrator;
        // On API 31 and above the vibrator comes from VibratorManager; older releases use the
        // legacy system service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            VibratorManager vibratorManager = (VibratorManager) activity.getSystemService(Context.VIBRATOR_MANAGER_SERVICE);
            vibrator = vibratorManager.getDefaultVibrator();
        } else {
            vibrator = (Vibrator) activity.getSystemService(Service.VIBRATOR_SERVICE);
        }

        if (vibrator != null) {
            // VibrationEffect exists from API 26; earlier devices use the duration-only overload.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator.vibrate(VibrationEffect.createOneShot(time, VibrationEffect.DEFAULT_AMPLITUDE));
            } else {
                vibrator.vibrate(time);
            }
        }
    }

    public static void copyToClipboard(Activity activity, String text) {
        // All the work, including the toasts, runs on the UI thread. The success toast shows the
        // copied text above the localized success message.
        activity.runOnUiThread(() -> {
            if (TextUtils.isEmpty(text)) {
                Util.toast(activity, activity.getString(R.string.copy_empty));
            } else {
                ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                if (clipboard != null) {
                    ClipData clip = ClipData.newPlainText("text", text);
                    try {
                        // Any exception from the clipboard service is caught and reported with the
                        // copy-failure toast.
                        clipboard.setPrimaryClip(clip);
                        Util.toast(activity, text + "\n" + activity.getString(R.string.copy_success));
                    } catch (Exception e) {
                        Util.exception(e);
                        Util.toast(activity, activity.getString(R.string.copy_fail));
                    }
                } else {
                    Util.toast(activity, activity.getString(R.string.copy_fail));
                }
            }
        });
    }

    public static void openSupportPage(Activity activity, String gameTitle, String userIdAndRole) {
        String userId;
        String roleId = "";
        // Input is either "userId" or "userId:role". For example, "42:7" gives userId 42 and level
        // 7, and any further segments are ignored.
        if (userIdAndRole.contains(":")) {
            // -1 keeps a trailing empty role, so "id:" still has two parts.
            String[] parts = userIdAndRole.split(":", -1);
            userId = parts[0];
            roleId = parts[1];
        } else {
            userId = userIdAndRole;
        }

        Map<String, Object> wrappedInfo = null;
        // Device details are optional. Any failure while building SystemInformation leaves
        // wrappedInfo null, and the JSON is sent without those details.
        try {
            SystemInformation systemInformation;
            synchronized (SystemInformation.LOCK) {
                if (SystemInformation.instance == null) {
                    SystemInformation.instance = new SystemInformation(activity);
                }
                systemInformation = SystemInformation.instance;
            }
            wrappedInfo = systemInformation.info;
        } catch (Exception ignore) {
        }

        JSONObject json = new JSONObject();
        String base64 = "";
        try {
            // Encoded here because the title goes straight into the query string. If encoding
            // fails, the game parameter is sent empty.
            gameTitle = URLEncoder.encode(gameTitle, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            gameTitle = "";
            Util.exception(e);
        }
        try {
            json.put("userId", userId);
            json.put("platform", "Android");
            json.put("version", DeviceInfo.versionName);
            json.put("level", roleId);
            // Sent as a string prefixed with a dollar sign, or "$0" when no purchase count is
            // stored.
            json.put("purchase", "$" + (null != UserDataStore.purchaseCountData ? UserDataStore.purchaseCountData : "0"));
            if (null != wrappedInfo) {
                // Each device entry is converted to a string and can overwrite a key of the same
                // name set above.
                for (Map.Entry<String, Object> entry : wrappedInfo.entrySet()) {
                    json.put(entry.getKey(), String.valueOf(entry.getValue()));
                }
            }
            base64 = Util.base64Encode(json.toString());
        } catch (JSONException e) {
            Util.exception(e);
        }
        String param = "?game=%s&metadata=%s&lang=%s";
        param = String.format(param, gameTitle, base64, DeviceInfo.languageTag);
        String url = activity.getString(R.string.pp_support_page_new_url) + param;
        String title = activity.getString(R.string.pp_support_nav_title);
        Intent intent = new Intent(activity, WebViewActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("title", title);
        activity.startActivity(intent);
        // Opens the page with the slide_up_right enter animation and no exit animation.
        activity.overridePendingTransition(R.anim.slide_up_right, 0);
    }
}
