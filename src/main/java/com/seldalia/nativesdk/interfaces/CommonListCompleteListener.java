/*
 * Callback that delivers a result code together with an org.json JSONArray.
 */
package com.seldalia.nativesdk.interfaces;

import org.json.JSONArray;

/**
 * Result of a task as a code and a JSON array.
 */
public interface CommonListCompleteListener {
    void onComplete(int code, JSONArray data);
}
