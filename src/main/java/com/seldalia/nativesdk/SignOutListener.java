package com.seldalia.nativesdk;

import com.amazon.identity.auth.device.AuthError;
import com.amazon.identity.auth.device.api.Listener;
import com.seldalia.nativesdk.interfaces.LoginCompleteListener;
import com.seldalia.nativesdk.utils.Util;

/**
 * Reports 0 on successful sign-out and 68310 on error. A null listener is allowed, and then the
 * outcome is only logged.
 */
public final class SignOutListener implements Listener<Void, AuthError> {
    public final LoginCompleteListener listener;

    @Override
    public void onError(AuthError ae) {
        Util.log("AuthorizationManager signOut error: " + ae.toString());
        if (listener != null) {
            listener.onComplete(68310, null);
        }
    }

    @Override
    public void onSuccess(Void a) {
        Util.log("signOut OK");
        if (listener != null) {
            listener.onComplete(0, null);
        }
    }

    public SignOutListener(LoginCompleteListener listener1) {
        this.listener = listener1;
    }
}
