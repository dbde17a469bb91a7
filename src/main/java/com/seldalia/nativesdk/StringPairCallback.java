/*
 * Callback interface that delivers two string results, named folder and bundle, in one call.
 */
package com.seldalia.nativesdk;

public interface StringPairCallback {
    void onResult(String folder, String bundle);
}
