/*
 * Callback with no arguments, invoked once some asynchronous task finishes.
 */
package com.seldalia.nativesdk.interfaces;

/**
 * Called when a task is done.
 */
public interface CommonCompleteListener {
    void onComplete();
}
