/*
 * Reads typed values from loosely typed parameter maps. When the map is null or the key is
 * missing, each method returns a fallback: false, null or the given default.
 */
package com.seldalia.nativesdk;

import com.seldalia.nativesdk.utils.Util;

import java.util.HashMap;
import java.util.Map;

public final class MapParams {

    public static boolean parseRetryOnConnectionFailure(HashMap<String, String> params) {
        if (params != null) {
            final Object value = params.get("retryOnConnectionFailure");
            if (value != null) {
                try {
                    // parseBoolean does not throw: any text other than a case-insensitive "true"
                    // gives false.
                    return Boolean.parseBoolean(value.toString());
                } catch (Exception e) {
                    Util.exception(e);
                }
            }
        }
        return false;
    }

    /**
     * @noinspection SameParameterValue
     */
    public static String readName(Map params) {
        if (params != null) {
            final Object value = params.get("name");
            if (value != null) {
                return value.toString();
            }
        }
        return null;
    }

    /**
     * @noinspection SameParameterValue
     */
    public static int readIntParam(Map<String, Object> params, String key, int defaultInt) {
        if (params != null) {
            final Object value = params.get(key);
            if (value != null) {
                // The value's string form goes to Util.safeInt with defaultInt as its fallback, so
                // an Integer 7 is read through the text "7".
                return Util.safeInt(value.toString(), defaultInt);
            }
        }
        return defaultInt;
    }
}
