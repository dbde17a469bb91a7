// Stand-in for Login with Amazon's AuthorizationManager: authorize starts the sign-in page and is
// answered on the request context's next resume; signOut forgets the authorized user.
package com.amazon.identity.auth.device.api.authorization;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.amazon.identity.auth.device.AuthError;
import com.amazon.identity.auth.device.api.Listener;
import com.amazon.identity.auth.device.api.workflow.RequestContext;

public final class AuthorizationManager {
    /** Request code the sign-in page is started under. */
    public static final int REQUEST_CODE = 0xA3A;
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    static User authorizedUser;
    private static User signedIn;

    /**
     * Starts the sign-in page for a result from the context's activity; the answer comes on the
     * context's next onResume.
     */
    public static void authorize(AuthorizeRequest request) {
        signedIn = null;
        request.context.pending = true;
        Activity activity = request.context.activity;
        // This stub's own page stands in for the Login with Amazon browser or app sign-in, and no
        // network call is made.
        activity.startActivityForResult(new Intent(activity, SignInPage.class), REQUEST_CODE);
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

    /**
     * The sign-in page the authorization starts. The stand-in device holds one account, which the
     * page signs in when it opens, so the next RequestContext.onResume answers success; a page
     * that never opens leaves nobody signed in, and that resume answers a cancel.
     */
    public static class SignInPage extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            signedIn = new User("amzn1.account.LOCALPLAYER", "Local Player");
            setResult(RESULT_OK);
        }
    }
}
