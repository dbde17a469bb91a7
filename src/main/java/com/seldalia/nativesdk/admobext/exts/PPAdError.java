/*
 * Carries an ad result as an immutable code and message. Factories build success, own-code
 * failures, or failures converted from AdMob and MAX errors through formatCode, and toJSONObject
 * turns the pair into JSON.
 */
package com.seldalia.nativesdk.admobext.exts;

import com.applovin.mediation.MaxError;
import com.google.android.gms.ads.AdError;
import com.seldalia.nativesdk.utils.Util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Result of an ad operation: a code and a message. Code 0 is success. Own failures use the 684xx
 * codes (68401 not shown or reward not earned, 68402 not initialised, 68404 empty id, 68406 no ad,
 * 68407 banner not attached, 68408 nothing loaded, 68409 cache full, 68412 display failed). SDK
 * errors become 68500 + the SDK code, so a failure never reads as 0.
 */
public final class PPAdError {
    private final int code;
    private final String message;

    private PPAdError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public static PPAdError noError() {
        return new PPAdError(0, "");
    }

    public static PPAdError error(int code) {
        // Own codes get an empty message, and nothing checks that the code lies in the 684xx
        // range.
        return new PPAdError(code, "");
    }

    /**
     * Wraps an AdMob error (LoadAdError too), for example NO_FILL 3 becomes 68503.
     */
    public static PPAdError init(AdError adError) {
        return new PPAdError(formatCode(adError.getCode()), adError.getMessage());
    }

    /**
     * Wraps a MAX error. MAX codes are mostly negative, so their size is used: -5001 becomes 73501.
     */
    public static PPAdError init(MaxError maxError) {
        // Math.abs also leaves a positive code as it is, so 204 becomes 68704.
        return new PPAdError(formatCode(Math.abs(maxError.getCode())), maxError.getMessage());
    }

    /**
     * Maps an SDK error code to an own code: 68500 + code. AdMob's internal error 0 becomes 68500.
     */
    public static int formatCode(int sdkCode) {
        // There is no range check, so a negative code passed in directly lands below 68500; for
        // example, -1 gives 68499.
        return 68500 + sdkCode;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    /**
     * {"code":..,"message":..}, the data sent to the script.
     */
    public JSONObject toJSONObject() {
        JSONObject json = new JSONObject();
        try {
            json.put("code", code);
            // A null SDK message is written as an empty string, because JSONObject.put with a null
            // value would drop the key.
            json.put("message", message == null ? "" : message);
        } catch (JSONException e) {
            // A failure is logged and the object is returned as built so far, so callers always
            // get a JSONObject.
            Util.exception(e);
        }
        return json;
    }
}
