// Stand-in for Google Sign-In's GoogleSignInStatusCodes: the sign-in status codes and their names.
package com.google.android.gms.auth.api.signin;

public final class GoogleSignInStatusCodes {
    public static final int SIGN_IN_FAILED = 12500;
    public static final int SIGN_IN_CANCELLED = 12501;
    public static final int SIGN_IN_CURRENTLY_IN_PROGRESS = 12502;

    /** A readable name for a status code. */
    public static String getStatusCodeString(int statusCode) {
        switch (statusCode) {
            case SIGN_IN_FAILED:
                return "SIGN_IN_FAILED";
            case SIGN_IN_CANCELLED:
                return "SIGN_IN_CANCELLED";
            case SIGN_IN_CURRENTLY_IN_PROGRESS:
                return "SIGN_IN_CURRENTLY_IN_PROGRESS";
            default:
                // Common codes such as 7 also land here, unlike Play services, which names them.
                return "unknown status code: " + statusCode;
        }
    }
}
