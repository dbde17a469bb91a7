// Stand-in for Firebase Installations: an installation auth token made once per install (kept in SharedPreferences).
package com.google.firebase.installations;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;

public class FirebaseInstallations {
    private static final FirebaseInstallations instance = new FirebaseInstallations();

    public static FirebaseInstallations getInstance() {
        return instance;
    }

    /** This install's token (the same one whether or not a refresh is forced); fails when FirebaseApp is not initialized. */
    public Task<InstallationTokenResult> getToken(boolean forceRefresh) {
        try {
            return Task.forResult(new InstallationTokenResult(FirebaseApp.getInstance().installValue("installation_token")));
        } catch (Exception e) {
            return Task.forException(e);
        }
    }
}
