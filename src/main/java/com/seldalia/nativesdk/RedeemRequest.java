/*
 * Sends a signed redeem request for the current package and player to the PLAYER_REDEEM endpoint,
 * with a loading dialog shown while it waits. The response goes to onRedeemResponse, which
 * dismisses the shared loading dialog and then forwards the result unchanged to the caller's
 * callback.
 */
package com.seldalia.nativesdk;

import android.app.Activity;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.HashMap;

import org.json.JSONObject;

public final class RedeemRequest {

    public static void requestRedeem(Activity activity, String uuid, String redeemCode,
                                     HttpHelper.HttpCallback callback) {
        String base64 = "T3Blc2Uvc0xQT2E1UTNVdnArcVFCeGlncCtVaWFjeFg=";
        // The uuid and redeemCode parameters are captured by this anonymous map subclass, which
        // fills itself in its initializer.
        HashMap<String, String> params = new HashMap<String, String>() {
            {
                put("package_name", DeviceInfo.packageName);
                put("platform", "Android");
                put("uuid", uuid);
                put("redeem_code", redeemCode);
            }
        };

        // Signing happens before new JSONObject(params), so the body is built from the map after
        // sign has run.
        RequestSigner.sign(params, base64);

        LoadingDialog.showLoading(activity);

        String apiPath = ApiConstants.buildUrl("PLAYER_REDEEM");
        HttpHelper.postJson(apiPath, new JSONObject(params),
                (success, responseJSON) -> onRedeemResponse(activity, callback, success, responseJSON));
    }

    public static void onRedeemResponse(Activity activity, HttpHelper.HttpCallback callback,
                                        boolean success, JSONObject responseJSON) {
        // reuse the shared loading dialog, creating it when it is gone
        LoadingDialog loading;
        // The weak reference is read and replaced under the class lock, so two responses cannot
        // each create their own dialog. If the shared one has been collected, a fresh one is made
        // and stored so that dismiss has an instance to act on.
        synchronized (LoadingDialog.class) {
            Reference ref = LoadingDialog.instance;
            loading = ref != null ? (LoadingDialog) ref.get() : null;
            if (loading == null) {
                loading = new LoadingDialog(activity);
                LoadingDialog.instance = new WeakReference<>(loading);
            }
        }
        loading.dismiss(activity);

        // The callback runs only after the loading dialog is dismissed.
        callback.onResult(success, responseJSON);
    }
}
