/*
 * Callback that delivers a result code together with an org.json JSONObject.
 */
package com.seldalia.nativesdk.interfaces;

import org.json.JSONObject;

/**
 * Result of a task as a code and a JSON object.
 */
public interface CommonJsonCompleteListener {
    void onComplete(int code, JSONObject data);
}
