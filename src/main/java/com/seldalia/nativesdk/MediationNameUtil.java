package com.seldalia.nativesdk;

import android.text.TextUtils;

import com.seldalia.nativesdk.utils.Util;

public final class MediationNameUtil {

    /**
     * 标准化中介平台名称
     */
    public static String normalizeMediationName(String mediation, String className) {
        if (TextUtils.isEmpty(mediation)) {
            Util.log("mediation name is empty: ".concat(className));
            return "unknown";
        }
        String mediationName = mediation.toLowerCase();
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
        boolean bFound = false;
        int ii = matchedItems.length;
        for (int i = 0; i < ii; i++) {
            String item = matchedItems[i];
            if (!item.contains("::")) {
                if (mediationName.contains(item)) {
                    mediationName = item;
                    bFound = true;
                    break;
                }
                continue;
            }
            final String[] splits = item.split("::");
            if (splits.length != 2) {
                continue;
            }
            final String sName = splits[0];
            final String dName = splits[1];
            if (mediationName.contains(sName)) {
                mediationName = dName;
                bFound = true;
                break;
            }
        }
        if (!bFound) {
            // "com" is removed anywhere in the name, not only as a prefix.
            mediationName = mediationName.replace("com.google.ads.mediation.", "").replace("adapter", "")
                    .replace(".", "_").replace("mediation", "").replace("com", "");
        }
        return mediationName;
    }
}
