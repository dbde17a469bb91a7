/*
 * Drives a login through the Amazon authorization API. login wraps the caller's listener so that a
 * code 0 result with user data continues into UserApi.login, while any other result goes straight
 * back to the caller. It then registers an AmazonAuthorizeListener on a new RequestContext and
 * asks for the profile scope. completeLogin clears the stored wrapper after firing it, so a late
 * timeout or error after a result does nothing. resumeRequestContext arms a 5-second timeout
 * reporting code 12501 unless cancelTimeout removes it first.
 */
package com.seldalia.nativesdk;

import android.app.Activity;

import com.amazon.identity.auth.device.api.authorization.AuthorizationManager;
import com.amazon.identity.auth.device.api.authorization.AuthorizeRequest;
import com.amazon.identity.auth.device.api.authorization.ProfileScope;
import com.amazon.identity.auth.device.api.workflow.RequestContext;
import com.seldalia.nativesdk.interfaces.LoginCompleteListener;
import com.seldalia.nativesdk.model.UserData;
import com.seldalia.nativesdk.utils.Util;

public final class AmazonLoginManager {

    public RequestContext requestContext;
    public LoginCompleteListener loginListener = null;
    public static volatile AmazonLoginManager instance;
    // one Runnable instance so that posting and removing refer to the same callback
    private final Runnable requestTimeoutTask = this::onRequestTimeout;

    /**
     * The loginListener check means a timeout that fires after completeLogin has already run has
     * no effect.
     */
    public void onRequestTimeout() {
        if (loginListener != null) {
            Util.log("requestContextTimeOut, User Cancel.");
            completeLogin(12501, null);
        }
    }

    public void resumeRequestContext() {
        if (requestContext != null) {
            requestContext.onResume();
            Util.getMainHandler().postDelayed(requestTimeoutTask, 5000);
        }
    }

    public void completeLogin(int code, UserData userData) {
        if (loginListener != null) {
            loginListener.onComplete(code, userData);
            loginListener = null;
        }

    }

    public void login(final Activity activity, final LoginCompleteListener listener) {
        loginListener = (code, userData) -> {
            if (code == 0 && userData != null) {
                UserApi.login(activity, userData, listener);
            } else {
                listener.onComplete(code, userData);
            }
        };
        requestContext = RequestContext.create(activity);
        requestContext.registerListener(new AmazonAuthorizeListener(this, activity));

        // Removes a timeout still armed by an earlier resume, so it cannot end this new login.
        cancelTimeout();

        try {
            AuthorizationManager.authorize(
                    new AuthorizeRequest.Builder(
                            requestContext)
                            .addScopes(ProfileScope.profile())
                            .build());
        } catch (Exception e) {
            Util.exception(e);
            final String msg = e.getMessage();
            if (msg != null) {
                // A message containing "Invalid API" gives code 68313. Any other message, or a
                // null message, gives 68208, and only a non-null message is also shown as a toast.
                if (msg.contains("Invalid API")) {
                    completeLogin(68313, null);
                } else {
                    completeLogin(68208, null);
                    Util.toast(activity, msg);
                }
            } else {
                completeLogin(68208, null);
            }
        }

    }

    public void cancelTimeout() {
        Util.getMainHandler().removeCallbacks(requestTimeoutTask);
    }
}
