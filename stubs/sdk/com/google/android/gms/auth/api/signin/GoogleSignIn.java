// Stand-in for Google Sign-In's GoogleSignIn: makes the client and reads the sign-in screen's result.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

public final class GoogleSignIn {
    private static final String EXTRA_ID = "googleSignInAccount.id";
    private static final String EXTRA_NAME = "googleSignInAccount.displayName";
    private static final String EXTRA_PHOTO = "googleSignInAccount.photoUrl";
    private static final String EXTRA_ID_TOKEN = "googleSignInAccount.idToken";
    /** Status the sign-in screen gives when it returns no account; without it, 12501 (cancel). */
    public static final String EXTRA_STATUS = "googleSignInStatus";

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(activity, options);
    }

    /**
     * The account carried in the sign-in screen's result data, or a failed task with ApiException
     * (the EXTRA_STATUS given, else 12501) when the result holds no account.
     */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        if (data == null || data.getStringExtra(EXTRA_ID) == null) {
            int status = data == null ? GoogleSignInStatusCodes.SIGN_IN_CANCELLED
                    : data.getIntExtra(EXTRA_STATUS, GoogleSignInStatusCodes.SIGN_IN_CANCELLED);
            return Task.forException(new ApiException(status));
        }
        String photo = data.getStringExtra(EXTRA_PHOTO);
        return Task.forResult(new GoogleSignInAccount(data.getStringExtra(EXTRA_ID), data.getStringExtra(EXTRA_NAME),
                photo == null ? null : Uri.parse(photo), data.getStringExtra(EXTRA_ID_TOKEN)));
    }

    /**
     * What the sign-in screen returns when the user picks an account: the result data carrying it
     * (photoUrl and idToken may be null). Tests and the example deliver it to onActivityResult.
     */
    public static Intent resultFor(String id, String displayName, String photoUrl, String idToken) {
        return new Intent().putExtra(EXTRA_ID, id).putExtra(EXTRA_NAME, displayName)
                .putExtra(EXTRA_PHOTO, photoUrl).putExtra(EXTRA_ID_TOKEN, idToken);
    }
}
