/*
 * Callback interface that hands back a result code and the key the ad request used.
 */
package com.seldalia.nativesdk.interfaces;

/**
 * Result of an ad request made under a key: the code and the key (or ad unit id) it was made under.
 */
public interface AdCompleteListener {
    void onComplete(int code, String adKey);
}
