// Stand-in for Login with Amazon's User: the authorized user's profile.
package com.amazon.identity.auth.device.api.authorization;

import android.content.Context;

import com.amazon.identity.auth.device.AuthError;
import com.amazon.identity.auth.device.api.Listener;

public class User {
    private final String userId;
    private final String userName;

    User(String userId, String userName) {
        this.userId = userId;
        this.userName = userName;
    }

    /** Answers, on the main looper, the authorized user's profile, or an error when nobody is authorized. */
    public static void fetch(Context context, Listener<User, AuthError> listener) {
        // Answered from memory here, where the real SDK asks the profile service over the network.
        User user = AuthorizationManager.authorizedUser;
        AuthorizationManager.post(() -> {
            if (user != null) {
                listener.onSuccess(user);
            } else {
                listener.onError(new AuthError("no authorized user", AuthError.ERROR_TYPE.ERROR_UNAUTHORIZED));
            }
        });
    }

    public String getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }
}
