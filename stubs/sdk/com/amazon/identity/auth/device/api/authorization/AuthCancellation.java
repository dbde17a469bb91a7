// Stand-in for Login with Amazon's AuthCancellation: an authorization the user left unfinished.
package com.amazon.identity.auth.device.api.authorization;

public class AuthCancellation {
    @Override
    public String toString() {
        return "AuthCancellation{user left the sign-in page}";
    }
}
