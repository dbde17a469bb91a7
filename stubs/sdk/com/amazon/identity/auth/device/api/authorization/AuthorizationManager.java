// Stand-in for Login with Amazon's AuthorizationManager: authorize goes to the sign-in page and is
// answered on the request context's next resume; signOut forgets the authorized user.
package com.amazon.identity.auth.device.api.authorization;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amazon.identity.auth.device.AuthError;
import com.amazon.identity.auth.device.api.Listener;
import com.amazon.identity.auth.device.api.workflow.RequestContext;

public final class AuthorizationManager {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    static User authorizedUser;
    private static User signedIn;

    /** Starts the authorization; the answer comes on the context's next onResume. */
    public static void authorize(AuthorizeRequest request) {
        signedIn = null;
        request.context.pending = true;
    }

    /**
     * What the sign-in page returns when the user signs in. The next RequestContext.onResume
     * answers success; a resume without it answers a cancel.
     */
    public static void signInResult(String userId, String userName) {
        signedIn = new User(userId, userName);
    }

    /** Answers a pending authorization through the context's listener. */
    public static void answer(RequestContext context) {
        User user = signedIn;
        signedIn = null;
        if (context.listener == null) {
            return;
        }
        if (user != null) {
            authorizedUser = user;
            context.listener.onSuccess(new AuthorizeResult(user));
        } else {
            context.listener.onCancel(new AuthCancellation());
        }
    }

    /** Forgets the authorized user and answers success on the main looper. */
    public static void signOut(Context context, Listener<Void, AuthError> listener) {
        authorizedUser = null;
        post(() -> listener.onSuccess(null));
    }

    static void post(Runnable r) {
        MAIN.post(r);
    }
}
