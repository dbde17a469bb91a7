/*
 * Builds the string map sent to the order-consume endpoint: platform, package name, the given
 * purchase token and the current Util.timestamp value as consume_time.
 */
package com.seldalia.nativesdk;

import com.seldalia.nativesdk.utils.Util;

import java.util.HashMap;

public final class ConsumeRequestParams extends HashMap<String, String> {
    public ConsumeRequestParams(String purchaseToken) {
        super();
        put("platform", "Android");
        put("package_name", DeviceInfo.packageName);
        put("purchase_token", purchaseToken);
        put("consume_time", String.valueOf(Util.timestamp()));
    }
}
