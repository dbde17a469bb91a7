/*
 * Callback that delivers a result code together with a raw, untyped Map.
 */
package com.seldalia.nativesdk.interfaces;

import java.util.Map;

/**
 * Result of a task as a code and a map.
 */
public interface CommonDictCompleteListener {
    void onComplete(int code, Map data);
}
