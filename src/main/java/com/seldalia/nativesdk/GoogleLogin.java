package com.seldalia.nativesdk;

import android.app.Activity;

import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.tasks.Task;
import com.seldalia.nativesdk.interfaces.CommonStringCompleteListener;
import com.seldalia.nativesdk.interfaces.LoginCompleteListener;
import com.seldalia.nativesdk.model.UserData;
import com.seldalia.nativesdk.utils.Util;

public final class GoogleLogin {
    public interface ErrorCallback {
        void onError(String errorMessage, int retryCount);
    }

    public final Activity activity;
    public final LoginCompleteListener loginListener;

    public ErrorCallback errorCallback;
    public int lastErrorCode = 0;
    public GoogleSignInClient signInClient;

    public GoogleLogin(Activity context, LoginCompleteListener resultListener) {
        this.activity = context;
        this.loginListener = resultListener;
    }

    public final void notifyLogin(int code, UserData object) {
        if (loginListener != null) {
            loginListener.onComplete(code, object);
        }
    }

    /**
     * A null user reports lastErrorCode and also sends "login_null" with a retry count of 0 to
     * errorCallback.
     */
    public final void loginWithUser(UserData userData) {
        if (userData == null) {
            notifyLogin(lastErrorCode, null);
            if (errorCallback != null) {
                errorCallback.onError("login_null", 0);
            }
            return;
        }
        // When the guest-compatible flag is set, the type is overwritten with "1" before the
        // server login.
        if (Util.isEnable(activity, R.string.pp_guest_compatible)) {
            userData.setType("1");
        }

        Util.log("union user type: " + userData.getType());

        UserApi.login(activity, userData, (LoginCompleteListener) this::notifyLogin);
    }

    public final void signOut(final LoginCompleteListener resultCallback) {
        // Without a sign-in client nothing is signed out, and the callback gets 68201. A failed
        // sign-out gets 68310, as the Amazon sign-out's error does.
        if (signInClient != null) {
            Task<Void> task = signInClient.signOut();
            task.addOnCompleteListener(activity, task1 -> {
                Util.log("GP logout success: " + task1.isSuccessful());
                if (resultCallback != null) {
                    resultCallback.onComplete(task1.isSuccessful() ? 0 : 68310, null);
                }
            });
        } else if (resultCallback != null) {
            resultCallback.onComplete(68201, null);
        }
    }

    public static void loginWithToken(Activity activity, String acquiredScopes, String appId, CommonStringCompleteListener listener) {
        // The code and data from UserApi.deleteUser are passed on unchanged. listener may be null.
        UserApi.deleteUser(activity, appId, acquiredScopes, (code, data) -> {
            if (listener != null) {
                listener.onComplete(code, data);
            }
        });
    }
}
