/*
 * Redeems a player's code against the server and reports the outcome to a listener as an error
 * code plus a JSON object. redeemCode rejects an empty code with 68004 and sends the rest through
 * RedeemRequest. A reply counts as success only when the request succeeded and errorCode is 0;
 * otherwise the remote code (68001 when it is missing) and a message are passed on.
 * showRedeemDialog puts this behind an input dialog. That dialog stays open to show failures and
 * reports 68005 when cancelled.
 */
package com.seldalia.nativesdk;

import android.app.Activity;
import android.text.TextUtils;

import com.seldalia.nativesdk.interfaces.CommonJsonCompleteListener;
import com.seldalia.nativesdk.utils.Util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class RedeemCode {

    public static void redeemCode(Activity activity, String uuid, String redeemCode, CommonJsonCompleteListener listener) {
        if (TextUtils.isEmpty(redeemCode)) {
            listener.onComplete(68004,
                    JsonBuilder.buildJsonPair("message", "Redeem code is required"));
            return;
        }

        RedeemRequest.requestRedeem(activity, uuid, redeemCode, (success, responseJSON) -> {
            int remoteErrorCode = responseJSON.optInt("errorCode", 68001);

            // On success the result holds "message", "uid" and the rewards array found at
            // data.data. When that array is missing, put with null leaves the "data" key out.
            if (success && (remoteErrorCode == 0)) {
                JSONObject result = new JSONObject();
                try {
                    JSONObject data = responseJSON.optJSONObject("data");
                    JSONArray rewards = data != null ? data.optJSONArray("data") : null;
                    result.put("message", "success");
                    result.put("uid", uuid);
                    result.put("data", rewards);
                } catch (JSONException e) {
                    Util.exception(e);
                }
                listener.onComplete(0, result);
            } else {
                String message = responseJSON.optString("errorMessage", "Failed to connect to server.");
                listener.onComplete(remoteErrorCode,
                        JsonBuilder.buildJsonPair("message", message));
            }
        });
    }

    public static void showRedeemDialog(Activity activity, String uuid, CommonJsonCompleteListener listener) {
        InputDialog dialog = new InputDialog(activity);
        dialog.icon = Util.getAppIcon(activity);
        dialog.title = activity.getString(R.string.pp_redeem_title);
        dialog.hint = activity.getString(R.string.pp_redeem_hint);
        dialog.message = "";

        String redeem = activity.getString(R.string.pp_redeem_yes);
        // An input that is blank after trimming shows a tip in the dialog and sends no request.
        InputDialog.ConfirmListener confirmListener = code -> {
            String trimmed = code.trim();
            if (TextUtils.isEmpty(trimmed)) {
                dialog.showError(activity.getString(R.string.pp_redeem_tips));
            } else {
                redeemCode(activity, uuid, trimmed, (errorCode, data) -> {
                    // The caller's listener is told only about success or cancellation. Failures
                    // stay in the dialog as an inline error so the user can retry.
                    if (errorCode == 0) {
                        listener.onComplete(errorCode, data);
                        dialog.dismiss();
                    } else {
                        String fallback = activity.getString(R.string.pp_unknown_error);
                        dialog.showError(data != null ? data.optString("message", fallback) : fallback);
                    }
                });
            }
        };

        if (redeem != null) {
            dialog.yesText = redeem;
        }
        dialog.confirmListener = confirmListener;

        String cancel = activity.getString(R.string.pp_redeem_cancel);
        // Cancelling dismisses the dialog and reports 68005 with the cancel message.
        InputDialog.CancelListener cancelListener = value -> {
            dialog.dismiss();
            listener.onComplete(68005,
                    JsonBuilder.buildJsonPair("message", activity.getString(R.string.pp_redeem_cancel_msg)));
        };
        if (cancel != null) {
            dialog.noText = cancel;
        }
        dialog.cancelListener = cancelListener;

        dialog.show();
    }
}
