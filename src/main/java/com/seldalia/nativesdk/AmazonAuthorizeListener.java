/*
 * Handles the first step of an Amazon sign-in. When authorization succeeds, it fetches the user
 * profile with a UserProfileFetcher, which finishes the login. When authorization fails or is
 * cancelled, it finishes the login at once through the same AmazonLoginManager, passing a non-zero
 * code and no user.
 */
package com.seldalia.nativesdk;

import android.app.Activity;

import com.amazon.identity.auth.device.AuthError;
import com.amazon.identity.auth.device.api.authorization.AuthCancellation;
import com.amazon.identity.auth.device.api.authorization.AuthorizeListener;
import com.amazon.identity.auth.device.api.authorization.AuthorizeResult;
import com.amazon.identity.auth.device.api.authorization.User;
import com.seldalia.nativesdk.utils.Util;

public final class AmazonAuthorizeListener extends AuthorizeListener {

    public final AmazonLoginManager loginCallback;

    public final Activity activity;

    public AmazonAuthorizeListener(AmazonLoginManager loginManager, Activity currentActivity) {
        this.loginCallback = loginManager;
        this.activity = currentActivity;
    }

    @Override
    public void onSuccess(AuthorizeResult result) {
        Util.log("authorize ok " + result.toString());
        // The login is not completed here; UserProfileFetcher calls completeLogin once the profile
        // fetch succeeds or fails.
        User.fetch(this.activity, new UserProfileFetcher(this.loginCallback));
    }

    @Override
    public void onError(AuthError error) {
        Util.log("authorize error: " + error.toString());
        // The numeric value of the Amazon error type is passed on as the login result code.
        this.loginCallback.completeLogin(error.getType().value(), null);
    }

    @Override
    public void onCancel(AuthCancellation cancellation) {
        Util.log("authorize cancel: " + cancellation.toString());
        // Cancellation is reported with the fixed code 12501 instead of an Amazon error type.
        this.loginCallback.completeLogin(12501, null);
    }
}
