/*
 * Routes Google-side login results to one LoginCompleteListener. loginWithUser hands a UserData to
 * UserApi.login and sends its result through notifyLogin. signOut signs out through the
 * signInClient the caller sets, and deleteUser forwards to UserApi.deleteUser.
 */
package com.seldalia.nativesdk;

import android.app.Activity;

import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.tasks.Task;
import com.seldalia.nativesdk.interfaces.CommonStringCompleteListener;
import com.seldalia.nativesdk.interfaces.LoginCompleteListener;
import com.seldalia.nativesdk.model.UserData;
import com.seldalia.nativesdk.utils.Util;

public final class GoogleLogin {
    public interface ResultListener {
        void onResult(String eventName, int code);
    }

    public final Activity activity;
    public final LoginCompleteListener loginListener;

    public ResultListener resultListener;
    /**
     * Reported in place of a user when loginWithUser gets null; the caller sets it.
     */
    public int lastErrorCode = 0;
    public GoogleSignInClient signInClient;

    public GoogleLogin(Activity activity, LoginCompleteListener loginListener) {
        this.activity = activity;
        this.loginListener = loginListener;
    }

    public final void notifyLogin(int code, UserData user) {
        // Without a listener, the result is dropped.
        if (loginListener != null) {
            loginListener.onComplete(code, user);
        }
    }

    /**
     * A null user reports lastErrorCode and also sends "login_null" with code 0 to
     * resultListener.
     */
    public final void loginWithUser(UserData userData) {
        if (userData == null) {
            notifyLogin(lastErrorCode, null);
            if (resultListener != null) {
                resultListener.onResult("login_null", 0);
            }
            return;
        }
        // When the pp_guest_compatible flag is on, the user's type is overwritten with "1" before
        // login.
        if (Util.isEnable(activity, R.string.pp_guest_compatible)) {
            userData.setType("1");
        }

        Util.log("union user type: " + userData.getType());

        // The code and user from UserApi.login go straight to notifyLogin.
        UserApi.login(activity, userData, this::notifyLogin);
    }

    public final void signOut(final LoginCompleteListener resultCallback) {
        // Without a sign-in client nothing is signed out, and the callback gets 68201. A failed
        // sign-out gets 68310, as the Amazon sign-out's error does.
        if (signInClient != null) {
            Task<Void> task = signInClient.signOut();
            // Binding the listener to activity lets Play Services remove it when the activity
            // stops.
            task.addOnCompleteListener(activity, completedTask -> {
                Util.log("GP logout success: " + completedTask.isSuccessful());
                if (resultCallback != null) {
                    resultCallback.onComplete(completedTask.isSuccessful() ? 0 : 68310, null);
                }
            });
        } else if (resultCallback != null) {
            resultCallback.onComplete(68201, null);
        }
    }

    public static void deleteUser(Activity activity, String openId, String userId, CommonStringCompleteListener listener) {
        // The listener is optional; a null one ignores the result.
        UserApi.deleteUser(activity, userId, openId, (code, data) -> {
            if (listener != null) {
                listener.onComplete(code, data);
            }
        });
    }
}
