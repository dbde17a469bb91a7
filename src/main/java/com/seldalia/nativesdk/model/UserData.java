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

    /**
     * A guest uses the device id as its id, with type "0" and an empty name and avatar.
     */
    public static UserData guestData() {
        return new UserData(DeviceInfo.deviceId,"", "", "0");
    }

    /**
     * Returns null when the text is not valid JSON or has no "id" key. Missing name, avatar or
     * type become empty strings through optString, and policy starts false.
     */
    public static UserData parseJsonString(String _jsonStr) {
        try {
            JSONObject jsonPackage = new JSONObject(_jsonStr);
            if (jsonPackage.has("id")) {
                return new UserData(
                        jsonPackage.optString("id"),
                        jsonPackage.optString("name"),
                        jsonPackage.optString("avatar"),
                        jsonPackage.optString("type")
                );
            }
        } catch (JSONException e) {
            Util.exception(e);
        }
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

    /**
     * Only the four string fields are written. policy is left out, so an object rebuilt by
     * parseJsonString from this JSON starts with policy false.
     */
    public JSONObject jsonObject() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("id", id);
            obj.put("name", name);
            obj.put("avatar", avatar);
            obj.put("type", type);

        } catch (JSONException e) {
            Util.exception(e);
        }
        return obj;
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
