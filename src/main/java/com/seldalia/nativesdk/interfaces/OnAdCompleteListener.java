/*
 * Callback that pairs a boolean outcome with a PPAdError, so a caller can read both the success
 * and its cause.
 */
package com.seldalia.nativesdk.interfaces;

import com.seldalia.nativesdk.admobext.exts.PPAdError;

/**
 * Result of showing an ad: whether it succeeded and the error (code 0 when none).
 */
public interface OnAdCompleteListener {
    void onComplete(boolean success, PPAdError error);
}
