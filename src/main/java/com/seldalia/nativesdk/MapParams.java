package com.seldalia.nativesdk;

import com.seldalia.nativesdk.utils.Util;

import java.util.HashMap;
import java.util.Map;

public final class MapParams {

    /**
     * A null map, a missing key or any text other than "true" (case-insensitive) gives false.
     */
    public static boolean parseRetryOnConnectionFailure(HashMap<String, String> params) {
        if (params != null) {
            final Object obj = params.get("retryOnConnectionFailure");
            if (obj != null) {
                try {
                    return Boolean.parseBoolean(obj.toString());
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
            final Object obj = params.get("name");
            if (obj != null) {
                return obj.toString();
            }
        }
        return null;
    }

    /**
     * @noinspection SameParameterValue
     */
    public static int readIntParam(Map<String, Object> params, String key, int defaultInt) {
        if (params != null) {
            final Object obj = params.get(key);
            if (obj != null) {
                return Util.safeInt(obj.toString(), defaultInt);
            }
        }
        return defaultInt;
    }
}
