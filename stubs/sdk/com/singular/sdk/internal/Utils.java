// Stand-in for the Singular SDK's internal Utils: there are no Play services here, so no advertising id is found.
package com.singular.sdk.internal;

import android.content.Context;

public class Utils {
    public static boolean isEmptyOrNull(String s) {
        return s == null || s.isEmpty();
    }

    /** No advertising id service: null. */
    public static String getPlayStoreAdId(Context context) {
        return null;
    }

    /** No advertising id service: null. */
    public static String getPlayStoreAdIdByBackupMethod(Context context) {
        return null;
    }
}
