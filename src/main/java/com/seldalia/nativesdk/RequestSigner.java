/*
 * Signs a parameter map in place. A nonce made of 20 random characters and a timestamp is added
 * first, so the MD5 token over the sorted parameters plus the decoded key also covers the nonce.
 */
package com.seldalia.nativesdk;

import com.seldalia.nativesdk.utils.Util;

import java.util.Map;

public final class RequestSigner {
    public static void sign(Map params, String key) {
        String nonce = String.format("%s.%s", Util.randString(20), Util.timestamp());
        params.put("nonce", nonce);

        String data = Util.sortKeyValue(params);
        String token = Util.md5(data + Util.base64Decode(key));
        params.put("token", token);
    }
}
