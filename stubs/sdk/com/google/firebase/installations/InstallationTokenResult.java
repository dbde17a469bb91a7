// Stand-in for Firebase Installations' InstallationTokenResult: the token string.
package com.google.firebase.installations;

public class InstallationTokenResult {
    private final String token;

    public InstallationTokenResult(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
