/*
 * Callback that receives an ad event type together with the PPAdError raised for it.
 */
package com.seldalia.nativesdk;

import com.seldalia.nativesdk.admobext.exts.PPAdError;

public interface AdErrorListener {
    void onError(AdEventType eventType, PPAdError error);
}
