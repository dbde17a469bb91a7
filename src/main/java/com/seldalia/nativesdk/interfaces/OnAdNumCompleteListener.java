/*
 * Callback that delivers one integer count to the caller once it is known.
 */
package com.seldalia.nativesdk.interfaces;

/**
 * Number of ads that are ready.
 */
public interface OnAdNumCompleteListener {
    void onComplete(int count);
}
