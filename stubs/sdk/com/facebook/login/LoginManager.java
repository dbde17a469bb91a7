// Stand-in for the Facebook SDK's LoginManager: starts the login screen for a result and hands the
// result, forwarded through the registered CallbackManager, to the callback as tokens.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.AuthenticationToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;

public class LoginManager {
    /** Request code the login screen is started under. */
    public static final int REQUEST_CODE = 0xFB0;
    private static final String EXTRA_USER_ID = "facebookLogin.userId";
    private static final String EXTRA_NAME = "facebookLogin.name";
    private static final String EXTRA_FRIENDS = "facebookLogin.friends";
    private static final long TOKEN_LIFE_MS = 60L * 24 * 3600 * 1000;
    private static final LoginManager instance = new LoginManager();

    // Held strongly until the next registration, so the result finds its callback.
    private CallbackManager callbackManager;
    private FacebookCallback<LoginResult> callback;

    public static LoginManager getInstance() {
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callbackManager = callbackManager;
        this.callback = callback;
    }

    /** Starts the login screen for a result under REQUEST_CODE. */
    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        // The permissions travel as an extra, but the login screen here ignores them; the SDK asks
        // the user to grant them.
        Intent intent = new Intent(activity, LoginScreen.class).putStringArrayListExtra("permissions", new ArrayList<>(permissions));
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    /** Forgets the current tokens. */
    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
        AuthenticationToken.setCurrentAuthenticationToken(null);
    }

    /**
     * Hands the login screen's result to the callback registered with this CallbackManager: a
     * cancel (no user), or success with new current tokens carrying the returned profile.
     */
    public boolean onActivityResult(CallbackManager from, int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE || from != callbackManager || callback == null) {
            return false;
        }
        String userId = data == null ? null : data.getStringExtra(EXTRA_USER_ID);
        if (resultCode != Activity.RESULT_OK || userId == null) {
            callback.onCancel();
        } else {
            JSONArray friends = new JSONArray();
            try {
                String json = data.getStringExtra(EXTRA_FRIENDS);
                if (json != null) friends = new JSONArray(json);
            } catch (JSONException e) {
                callback.onError(new FacebookException(e.getMessage()));
                return true;
            }
            AccessToken token = new AccessToken(userId, data.getStringExtra(EXTRA_NAME),
                    friends, System.currentTimeMillis() + TOKEN_LIFE_MS);
            // A random string, not a signed ID token as the SDK gives.
            AuthenticationToken authToken = new AuthenticationToken(UUID.randomUUID().toString());
            AccessToken.setCurrentAccessToken(token);
            AuthenticationToken.setCurrentAuthenticationToken(authToken);
            callback.onSuccess(new LoginResult(token, authToken));
        }
        return true;
    }

    /**
     * What the login screen returns when the user logs in: the result data carrying the user's id,
     * name and friends (a JSON array of {"id","name"}, or null for none). Deliver it with RESULT_OK.
     */
    public static Intent resultFor(String userId, String name, String friendsJson) {
        return new Intent().putExtra(EXTRA_USER_ID, userId).putExtra(EXTRA_NAME, name).putExtra(EXTRA_FRIENDS, friendsJson);
    }

    /**
     * The login screen the intent names; its result reaches the host's onActivityResult. The
     * stand-in device holds one account, which the screen logs in; a cancel answers no user.
     */
    public static class LoginScreen extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setResult(RESULT_OK, resultFor("100000000000001", "Local Player", "[]"));
        }
    }
}
