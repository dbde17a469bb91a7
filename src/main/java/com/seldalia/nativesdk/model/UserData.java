/*
 * Holds a user's id, name, avatar and type, plus a policy flag that lives only in memory.
 * Instances come from the constructor, the emptyUser and guestData factories, or parseJsonString.
 * jsonObject writes the same four keys back, so a round trip keeps id, name, avatar and type but
 * drops policy. Only type and policy can change after construction.
 */
package com.seldalia.nativesdk.model;

import com.seldalia.nativesdk.DeviceInfo;
import com.seldalia.nativesdk.utils.Util;

import org.json.JSONException;
import org.json.JSONObject;

public class UserData {
    public static final String policyAccept = "1";
    public final String id;
    public final String name;
    public final String avatar;
    public String type;
    /**
     * Starts as false on every construction path, and JSON neither reads nor writes it.
     */
    public Boolean policy = false;

    public UserData(String id, String name, String avatar, String type) {
        this.id = id;
        this.name = name;
        this.avatar = avatar;
        this.type = type;
    }

    public static UserData emptyUser() {
        return new UserData("", "", "", "");
    }

    public static UserData guestData() {
        // The guest identity reuses the device id as the user id, with type "0".
        // DeviceInfo.deviceId is read at call time, so if it is still null the guest id is null.
        return new UserData(DeviceInfo.deviceId,"", "", "0");
    }

    public static UserData parseJsonString(String jsonString) {
        try {
            JSONObject json = new JSONObject(jsonString);
            // A payload without an id key yields null rather than a user. The other keys are
            // optional, and optString turns a missing one into an empty string.
            if (json.has("id")) {
                return new UserData(
                        json.optString("id"),
                        json.optString("name"),
                        json.optString("avatar"),
                        json.optString("type")
                );
            }
        } catch (JSONException e) {
            Util.exception(e);
        }
        // Reached both when id is absent and when the text is not valid JSON, so callers must
        // handle null.
        return null;
    }

    public String getAvatar() {
        return avatar;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Boolean getPolicy() {
        return policy;
    }

    public String getType() {
        return type;
    }

    public JSONObject jsonObject() {
        JSONObject json = new JSONObject();
        try {
            json.put("id", id);
            json.put("name", name);
            json.put("avatar", avatar);
            json.put("type", type);

        } catch (JSONException e) {
            Util.exception(e);
        }
        return json;
    }

    public void setPolicy(Boolean policy) {
        this.policy = policy;
    }

    public void setType(String type) {
        this.type = type;
    }

    @Override
    public String toString() {
        return "UserData{" +
                "mid='" + id + '\'' +
                ", mName='" + name + '\'' +
                ", mAvatar='" + avatar + '\'' +
                ", mType='" + type + '\'' +
                ", mPolicy=" + policy +
                '}';
    }
}
