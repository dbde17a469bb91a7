// Stand-in for the Facebook SDK's AccessToken: the signed-in user's token, carrying the profile
// (id, name, friends) the login screen returned.
package com.facebook;

import org.json.JSONArray;

public class AccessToken {
    private static AccessToken current;

    final String userId;
    final String name;
    final JSONArray friends;
    private final long expires;

    /**
     * Unlike the SDK's token, this one holds a profile rather than a token string.
     */
    public AccessToken(String userId, String name, JSONArray friends, long expires) {
        this.userId = userId;
        this.name = name;
        this.friends = friends;
        this.expires = expires;
    }

    /** The token of the signed-in user, or null when nobody is signed in. */
    public static AccessToken getCurrentAccessToken() {
        return current;
    }

    public static void setCurrentAccessToken(AccessToken token) {
        current = token;
    }

    public boolean isExpired() {
        return System.currentTimeMillis() >= expires;
    }
}
