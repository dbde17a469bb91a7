// Stand-in for Google Sign-In's GoogleSignInClient: the sign-in screen's intent and sign-out.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.tasks.Task;

import java.io.IOException;

public class GoogleSignInClient {
    private final Activity activity;

    GoogleSignInClient(Activity activity, GoogleSignInOptions options) {
        this.activity = activity;
    }

    /**
     * An explicit intent for the sign-in screen, for the host to start for a result. The screen
     * answers with GoogleSignIn.resultFor(...) when an account is chosen, or with no account on cancel.
     */
    public Intent getSignInIntent() {
        return new Intent(activity, SignInScreen.class);
    }

    /** Set by a test: the next sign-out fails, as it does without a network. */
    public static boolean failNextSignOut;

    /** Signs the account out; the task succeeds unless failNextSignOut asks for a failure. */
    public Task<Void> signOut() {
        boolean fail = failNextSignOut;
        failNextSignOut = false;
        return fail ? Task.forException(new IOException("network error")) : Task.forResult(null);
    }

    /**
     * The sign-in screen the intent names; its result reaches the host's onActivityResult. The
     * stand-in device holds one account, which the screen picks; a cancel answers no account.
     */
    public static class SignInScreen extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setResult(RESULT_OK, GoogleSignIn.resultFor("100000000000000000001", "Local Player", null, "local-id-token"));
        }
    }
}
