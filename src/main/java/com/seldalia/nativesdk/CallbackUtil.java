/*
 * Delivers a result code and unit id to an AdCompleteListener, and skips null listeners.
 */
package com.seldalia.nativesdk;

import com.seldalia.nativesdk.admobext.exts.PPAdError;
import com.seldalia.nativesdk.interfaces.AdCompleteListener;

public final class CallbackUtil {
    public static void notifyComplete(AdCompleteListener resultListener, int code, String unitId, PPAdError error) {
        if (resultListener != null) {
            // An explicit error's code takes precedence over code; otherwise code goes through
            // PPAdError.error first.
            PPAdError effectiveError = (error != null) ? error : PPAdError.error(code);
            resultListener.onComplete(effectiveError.getCode(), unitId);
        }
    }
}
