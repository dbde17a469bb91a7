/*
 * Adapts the Amazon authorization sign-out callback to a LoginCompleteListener, reporting code 0
 * on success and 68310 on error. With a null listener, both callbacks only log.
 */
package com.seldalia.nativesdk;

import com.amazon.identity.auth.device.AuthError;
import com.amazon.identity.auth.device.api.Listener;
import com.seldalia.nativesdk.interfaces.LoginCompleteListener;
import com.seldalia.nativesdk.utils.Util;

public final class SignOutListener implements Listener<Void, AuthError> {
    public final LoginCompleteListener listener;

    @Override
    public void onError(AuthError error) {
        Util.log("AuthorizationManager signOut error: " + error.toString());
        if (listener != null) {
            listener.onComplete(68310, null);
        }
    }

    @Override
    public void onSuccess(Void result) {
        Util.log("signOut OK");
        if (listener != null) {
            listener.onComplete(0, null);
        }
    }

    public SignOutListener(LoginCompleteListener listener) {
        this.listener = listener;
    }
}
