// Stand-in for the Facebook SDK's AuthenticationToken: the signed-in user's authentication token.
package com.facebook;

public class AuthenticationToken {
    private static AuthenticationToken current;

    private final String token;

    public AuthenticationToken(String token) {
        this.token = token;
    }

    /** The token of the signed-in user, or null when nobody is signed in. */
    public static AuthenticationToken getCurrentAuthenticationToken() {
        return current;
    }

    public static void setCurrentAuthenticationToken(AuthenticationToken token) {
        current = token;
    }

    public String getToken() {
        return token;
    }
}
