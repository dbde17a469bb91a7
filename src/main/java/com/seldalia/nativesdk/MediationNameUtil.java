/*
 * Turns an ad mediation adapter class name into a short lowercase network label for reporting.
 */
package com.seldalia.nativesdk;

import android.text.TextUtils;

import com.seldalia.nativesdk.utils.Util;

public final class MediationNameUtil {

    /**
     * 标准化中介平台名称
     */
    public static String normalizeMediationName(String adapterClassName, String adType) {
        // Empty or null input logs the ad type and gives "unknown".
        if (TextUtils.isEmpty(adapterClassName)) {
            Util.log("mediation name is empty: ".concat(adType));
            return "unknown";
        }
        String mediationName = adapterClassName.toLowerCase();
        // Entries are tried in order, and the first whose key occurs in the lowercased name wins.
        // A "key::label" entry reports its label instead of its key, so a name containing
        // "buadapter" becomes "buad".
        String[] matchedItems = new String[] {
                "ttrewarded::toutiao",
                "buadapter::buad",
                "facebook",
                "vungle",
                "applovin",
                "chartboost",
                "unity",
                "ironsource",
                "admob"
        };
        boolean found = false;
        int itemCount = matchedItems.length;
        for (int i = 0; i < itemCount; i++) {
            String item = matchedItems[i];
            if (!item.contains("::")) {
                if (mediationName.contains(item)) {
                    mediationName = item;
                    found = true;
                    break;
                }
                continue;
            }
            final String[] splits = item.split("::");
            if (splits.length != 2) {
                continue;
            }
            final String adapterKey = splits[0];
            final String reportName = splits[1];
            if (mediationName.contains(adapterKey)) {
                mediationName = reportName;
                found = true;
                break;
            }
        }
        if (!found) {
            // With no match, the package prefix and the words "adapter", "mediation" and "com" are
            // stripped and dots become underscores. For example, "com.example.xyz.xyzadapter"
            // becomes "com.example.xyz.xyz", then "com_example_xyz_xyz", then "_example_xyz_xyz".
            mediationName = mediationName.replace("com.google.ads.mediation.", "").replace("adapter", "")
                    .replace(".", "_").replace("mediation", "").replace("com", "");
        }
        return mediationName;
    }
}
