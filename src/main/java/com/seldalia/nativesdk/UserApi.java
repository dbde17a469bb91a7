/*
 * Sends three user requests to the backend: login (USER_INDEX), policy (USER_POLICY) and delete
 * (USER_DELETE). Each request puts string fields into a map, signs it with RequestSigner, shows
 * the LoadingOverlay and posts the map as JSON. The matching handle method then dismisses the
 * overlay and calls the listener. On success the code is 0 and the parsed result is passed; on any
 * failure the code is 68205 with an empty or null result.
 */
package com.seldalia.nativesdk;

import android.app.Activity;
import android.text.TextUtils;

import com.seldalia.nativesdk.interfaces.CommonStringCompleteListener;
import com.seldalia.nativesdk.interfaces.LoginCompleteListener;
import com.seldalia.nativesdk.model.UserData;
import com.seldalia.nativesdk.utils.Util;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public final class UserApi {

    public static void login(final Activity activity, final UserData data, final LoginCompleteListener listener) {
        // user_ext starts as "" so the field is always present, even when the system information
        // below cannot be read.
        Map<String, String> params = new HashMap<String, String>() {
            {
                put("platform", "Android");
                put("app_id", DeviceInfo.packageName);
                put("device_id", DeviceInfo.deviceId);
                put("user_type", data.getType());
                put("user_id", data.getId());
                put("user_name", data.getName());
                put("user_avatar", data.getAvatar());
                put("user_ext", "");
            }
        };
        // put system info
        try {
            SystemInformation systemInformation;
            // SystemInformation is created only once and is shared. The lock prevents two threads
            // from both building the instance.
            synchronized (SystemInformation.LOCK) {
                if (SystemInformation.instance == null) {
                    SystemInformation.instance = new SystemInformation(activity);
                }
                systemInformation = SystemInformation.instance;
            }
            Map<String, Object> info = systemInformation.info;
            if (info != null) {
                // The system information map is sent as JSON encoded in Base64. An exception here
                // is swallowed, so login goes ahead with an empty user_ext.
                params.put("user_ext", Util.base64Encode(new JSONObject(info).toString()));
            }
        } catch (Exception ignored) {
        }
        // Signing runs after every field, including user_ext, has been put in the map.
        RequestSigner.sign(params, "T3RSbVdwQXlNVTJodE5Ub0JQMmVraU9mdHpscXF3VFo=");
        // Each display here is matched by a dismiss at the start of the response handler.
        LoadingOverlay.getInstance().display(activity);
        HttpHelper.postJson(ApiConstants.buildUrl("USER_INDEX"), new JSONObject(params), (httpSuccess, json) -> {
            handleIndexResponse(activity, data, listener, httpSuccess, json);
        });
    }

    public static void handlePolicyResponse(
        final Activity activity,
        final CommonStringCompleteListener listener,
        final boolean httpSuccess,
        JSONObject json
    ) {
        LoadingOverlay.getInstance().dismiss(activity);
        if (httpSuccess) {
            // A missing errorCode reads as -1, so a response without that field is treated as a
            // failure.
            int errorCode = json.optInt("errorCode", -1);
            JSONObject data = json.optJSONObject("data");
            if (errorCode == 0 && data != null) {
                Util.log(data.toString());
                String isShow = data.optString("is_show");
                // Only is_show equal to "0" counts as success, and the listener then gets (0,
                // "0"). Any other value, including "1", ends in 68205.
                if (isShow.equals("0")) {
                    listener.onComplete(0, isShow);
                    return;
                }
            }
        }
        Util.log("user policy api: " + json);
        listener.onComplete(68205, "");
    }

    public static void handleDeleteResponse(
        final Activity activity,
        final CommonStringCompleteListener listener,
        final boolean httpSuccess,
        JSONObject json
    ) {
        LoadingOverlay.getInstance().dismiss(activity);
        if (httpSuccess) {
            int errorCode = json.optInt("errorCode", -1);
            // Success depends only on errorCode 0. The data field is passed on as text, and is ""
            // when absent.
            String msg = json.optString("data");
            if (errorCode == 0) {
                listener.onComplete(0, msg);
                return;
            }
        }
        Util.log("user delete api: " + json);
        listener.onComplete(68205, "");
    }

    public static void handleIndexResponse(
        final Activity activity,
        final UserData data,
        final LoginCompleteListener listener,
        final boolean httpSuccess,
        JSONObject json
    ) {
        LoadingOverlay.getInstance().dismiss(activity);
        if (httpSuccess) {
            int errorCode = json.optInt("errorCode", -1);
            JSONObject userJson = json.optJSONObject("data");
            if (errorCode == 0 && userJson != null) {
                String openId = userJson.optString("open_id");
                String name = userJson.optString("name");
                String avatar = userJson.optString("avatar");
                // The server's type wins; the type from the request is used only when the response
                // omits it.
                String type = userJson.optString("type", data.getType());
                String policy = userJson.optString("policy");
                // A response without open_id is a failure even when errorCode is 0. The policy
                // flag is true only for the exact string "1".
                if (!TextUtils.isEmpty(openId)) {
                    UserData user = new UserData(openId, name, avatar, type);
                    user.setPolicy(policy.equals("1"));
                    listener.onComplete(0, user);
                    return;
                }
            }
        }
        Util.log("user index api: " + json);
        listener.onComplete(68205, null);
    }

    public static void fetchUserPolicy(final Activity activity, final UserData data, final CommonStringCompleteListener listener) {
        Map<String, String> params = new HashMap<String, String>() {
            {
                put("user_id", data.getId());
                put("user_type", data.getType());
                // accept is always sent as "1".
                put("accept", "1");
            }
        };
        RequestSigner.sign(params, "T3RSbVdwQXlNVTJodE5Ub0JQMmVraU9mdHpscXF3VFo=");
        LoadingOverlay.getInstance().display(activity);
        HttpHelper.postJson(ApiConstants.buildUrl("USER_POLICY"), new JSONObject(params), (httpSuccess, json) -> {
            handlePolicyResponse(activity, listener, httpSuccess, json);
        });
    }

    public static void deleteUser(final Activity activity, final String userId, final String openId, final CommonStringCompleteListener listener) {
        Map<String, String> params = new HashMap<String, String>() {
            {
                put("platform", "Android");
                put("app_id", DeviceInfo.packageName);
                put("device_id", DeviceInfo.deviceId);
                // Null ids are sent as empty strings, because a null put into the map would not
                // give a usable string field.
                put("user_id", userId == null ? "" : userId);
                put("open_id", openId == null ? "" : openId);
            }
        };
        RequestSigner.sign(params, "T3RSbVdwQXlNVTJodE5Ub0JQMmVraU9mdHpscXF3VFo=");
        LoadingOverlay.getInstance().display(activity);
        HttpHelper.postJson(ApiConstants.buildUrl("USER_DELETE"), new JSONObject(params), (httpSuccess, json) -> {
            handleDeleteResponse(activity, listener, httpSuccess, json);
        });
    }
}
