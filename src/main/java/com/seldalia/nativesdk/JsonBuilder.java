/*
 * Wraps one key and value in a new JSONObject; a JSONException from put is passed to
 * Util.exception and the object is still returned.
 */
package com.seldalia.nativesdk;

import com.seldalia.nativesdk.utils.Util;

import org.json.JSONException;
import org.json.JSONObject;

public final class JsonBuilder {

    public static JSONObject buildJsonPair(String key, Object value) {
        JSONObject pair = new JSONObject();
        try {
            pair.put(key, value);
        } catch (JSONException e) {
            Util.exception(e);
        }
        return pair;
    }
}
