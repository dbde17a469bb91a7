/*
 * Signs in with the Facebook SDK and turns the signed-in profile into a UserData for one
 * LoginCallback. login reuses an unexpired current access token when there is one. Otherwise it
 * registers a callback on a fresh CallbackManager and starts a read-permission login. Both paths
 * end in fetchUserInfo, whose asynchronous me request lands in parseUserInfo and reports code 0
 * with the user. A cancel, a login error and an empty profile report 12501, 68310 and 68200 with
 * no user, and fetchFriends uses the accessToken stored by login to build a list of friends with
 * avatars.
 */
package com.seldalia.nativesdk;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;

import com.facebook.AccessToken;
import com.facebook.AuthenticationToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.seldalia.nativesdk.model.UserData;
import com.seldalia.nativesdk.utils.Util;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class FacebookLogin {
    public CallbackManager callbackManager;
    /**
     * Set by either login path; fetchFriends uses it as it is.
     */
    public AccessToken accessToken;
    public AuthenticationToken authToken;
    public LoginCallback loginCallback;

    public interface LoginCallback {
        void onComplete(int code, UserData user);
    }

    public final Activity activity;
    /**
     * Weak, so the shared instance can be collected once nothing else holds it, after which
     * getInstance builds a new one.
     */
    public static WeakReference<FacebookLogin> instance;

    public FacebookLogin(final Activity context) {
        this.activity = context;
    }

    public static synchronized FacebookLogin getInstance(Activity context) {
        // get() returns null after collection, which also leads to a new instance.
        FacebookLogin tempInstance = (instance != null) ? instance.get() : null;

        if (tempInstance != null) {
            // An existing instance is returned even when a different activity is passed, and it
            // keeps the activity it was built with.
            return tempInstance;
        }
        tempInstance = new FacebookLogin(context);
        instance = new WeakReference<>(tempInstance);
        return tempInstance;
    }

    public final void login(LoginCallback resultCallback) {
        // Replaced on every call, so any result still pending from an earlier login reaches the
        // newest callback.
        this.loginCallback = resultCallback;
        AccessToken token = AccessToken.getCurrentAccessToken();
        if (token != null && !token.isExpired()) {
            Util.log("facebook login has CurrentAccessToken");
            AuthenticationToken authenticationToken = AuthenticationToken.getCurrentAuthenticationToken();
            // A null current authentication token leaves any earlier authToken in place.
            if (authenticationToken != null) {
                authToken = authenticationToken;
            }
            accessToken = token;
            fetchUserInfo(token);
            return;
        }

        // Each login that needs the login screen makes a new CallbackManager and a new callback
        // registration.
        callbackManager = CallbackManager.Factory.create();

        Util.log("facebook login call");
        LoginManager.getInstance().registerCallback(callbackManager,
            new FacebookCallback<LoginResult>() {
                @Override
                public void onSuccess(LoginResult loginResult) {
                    authToken = loginResult.getAuthenticationToken();
                    Util.log("facebook login success " + authToken);
                    accessToken = loginResult.getAccessToken();
                    fetchUserInfo(accessToken);
                }

                @Override
                public void onCancel() {
                    Util.log("Facebook Login cancel");
                    if (loginCallback != null) {
                        loginCallback.onComplete(12501, null);
                    }
                }

                @Override
                public void onError(FacebookException exception) {
                    Util.log("Facebook Login error: " + exception.getLocalizedMessage());
                    if (loginCallback != null) {
                        loginCallback.onComplete(68310, null);
                    }
                }
        });
        // public_profile and email are always requested; the other two are added only when their
        // resource flags are enabled.
        ArrayList<String> permissionList = new ArrayList<>(Arrays.asList("public_profile", "email"));
        if (Util.isEnable(activity, R.string.pp_fb_user_friends_enable)) {
            permissionList.add("user_friends");
        }
        if (Util.isEnable(activity, R.string.pp_fb_game_picture_enable)) {
            permissionList.add("gaming_user_picture");
        }
        LoginManager.getInstance().logInWithReadPermissions(activity, permissionList);
    }

    public final void fetchUserInfo(final AccessToken token) {
        // executeAsync returns at once, and the profile or null arrives later in parseUserInfo.
        GraphRequest request = GraphRequest.newMeRequest(token, this::parseUserInfo);
        Bundle parameters = new Bundle();
        parameters.putString("fields", "id,name,gender,picture,email");
        request.setParameters(parameters);
        request.executeAsync();
    }

    private void parseUserInfo(JSONObject userJson, GraphResponse response) {
        if (userJson != null) {
            String name = userJson.optString("name");
            String id = userJson.optString("id");
            JSONObject picture = userJson.optJSONObject("picture");
            String largeAvatar = "";
            if (picture != null) {
                JSONObject data = picture.optJSONObject("data");
                if (data != null) {
                    largeAvatar = data.optString("url");
                }
            }
            // When the response holds no picture URL, it falls back to a large Graph picture
            // address built from the user id.
            if (TextUtils.isEmpty(largeAvatar)) {
                largeAvatar = String.format("https://graph.facebook.com/v12.0/%s/picture?type=large", id);
            }
            // The user is tagged with type "3".
            UserData userData = new UserData(id, name, largeAvatar, "3");
            if (loginCallback != null) {
                loginCallback.onComplete(0, userData);
            }
        } else {
            // A null profile reports 68200, and the GraphResponse is not inspected for the cause.
            if (loginCallback != null) {
                loginCallback.onComplete(68200, null);
            }
        }
    }

    public interface FriendsCallback {
        void onResult(JSONArray friends);
    }

    public final void fetchFriends(FriendsCallback callback) {
        // Uses the stored accessToken, so it relies on a prior login having set it.
        GraphRequest request = GraphRequest.newMyFriendsRequest(accessToken, (friends, response) -> {
            JSONArray result = new JSONArray();
            if (friends != null) {
                try {
                    for (int idx = 0; idx < friends.length(); ++idx) {
                        JSONObject friend = friends.getJSONObject(idx);

                        String id = friend.optString("id");
                        JSONObject friendData = new JSONObject();
                        friendData.put("id", id);
                        friendData.put("name", Util.safeString(friend.optString("name")));

                        // Each friend starts with the Graph picture address for its id and takes
                        // the response URL only when it is not a silhouette and not empty.
                        String avatar = String.format("https://graph.facebook.com/v12.0/%s/picture?type=large", id);
                        JSONObject picture = friend.optJSONObject("picture");
                        if (picture != null) {
                            JSONObject data = picture.optJSONObject("data");
                            if (data != null) {
                                boolean isSilhouette = data.optBoolean("is_silhouette");
                                String url = data.optString("url");
                                if (!isSilhouette && !TextUtils.isEmpty(url)) {
                                    avatar = url;
                                }
                            }
                        }
                        // The same avatar goes under both "avatar" and "photo".
                        friendData.put("avatar", avatar);
                        friendData.put("photo", avatar);
                        result.put(friendData);
                    }
                } catch (JSONException e) {
                    // A malformed entry ends the loop, and the friends already added are still
                    // delivered.
                    Util.log("friends Exception: " + e.getLocalizedMessage());
                    Util.exception(e);
                }
            }
            if (response != null) {
                Util.log("friends response: " + response);
            }
            // callback always gets an array, empty when there are no friends or the data is null,
            // and it is called without a null check.
            callback.onResult(result);
        });
        request.executeAsync();
    }
}
