/*
 * Callback that delivers a result code together with a single string value.
 */
package com.seldalia.nativesdk.interfaces;

/**
 * Result of a task as a code and a string.
 */
public interface CommonStringCompleteListener {
    void onComplete(int code, String data);
}
