/*
 * Callback that pairs an integer result code with the UserData model it concerns.
 */
package com.seldalia.nativesdk.interfaces;

import com.seldalia.nativesdk.model.UserData;

/**
 * Result of a login or sign-out: the code and the user (empty on failure).
 */
public interface LoginCompleteListener {
    void onComplete(int code, UserData user);
}
