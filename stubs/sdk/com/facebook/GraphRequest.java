// Stand-in for the Facebook SDK's GraphRequest: "me" and "me/friends", answered on the main looper
// from the profile the access token carries.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {
    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    public interface GraphJSONArrayCallback {
        void onCompleted(JSONArray objects, GraphResponse response);
    }

    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private final AccessToken token;
    private final GraphJSONObjectCallback meCallback;
    private final GraphJSONArrayCallback friendsCallback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken token, GraphJSONObjectCallback meCallback, GraphJSONArrayCallback friendsCallback) {
        this.token = token;
        this.meCallback = meCallback;
        this.friendsCallback = friendsCallback;
    }

    public static GraphRequest newMeRequest(AccessToken token, GraphJSONObjectCallback callback) {
        return new GraphRequest(token, callback, null);
    }

    public static GraphRequest newMyFriendsRequest(AccessToken token, GraphJSONArrayCallback callback) {
        return new GraphRequest(token, null, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    /** Answers on the main looper; without a valid token both callbacks get null and an error. */
    public void executeAsync() {
        // Answers from the token's stored profile with no network call, unlike the SDK, which
        // queries the Graph API.
        MAIN.post(this::execute);
    }

    private void execute() {
        if (token == null || token.isExpired()) {
            GraphResponse error = new GraphResponse(null, "no valid access token");
            if (meCallback != null) meCallback.onCompleted(null, error);
            if (friendsCallback != null) friendsCallback.onCompleted(null, error);
            return;
        }
        if (friendsCallback != null) {
            JSONArray friends = token.friends != null ? token.friends : new JSONArray();
            friendsCallback.onCompleted(friends, new GraphResponse(friends, null));
            return;
        }
        // Only the asked fields the token's profile has: id and name.
        JSONObject me = new JSONObject();
        try {
            JSONObject profile = new JSONObject().put("id", token.userId).put("name", token.name);
            for (String field : parameters.getString("fields", "id,name").split(",")) {
                if (profile.has(field)) me.put(field, profile.get(field));
            }
        } catch (JSONException e) {
            throw new FacebookException(e.getMessage());
        }
        meCallback.onCompleted(me, new GraphResponse(me, null));
    }
}
