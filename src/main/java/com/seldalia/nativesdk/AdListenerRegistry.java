/*
 * Holds one map, shared across the process, from string keys to ad completion listeners; each
 * single call on it is synchronized.
 */
package com.seldalia.nativesdk;

import com.seldalia.nativesdk.interfaces.AdCompleteListener;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class AdListenerRegistry {

    public static final Map<String, AdCompleteListener> adListeners = Collections.synchronizedMap(new HashMap<>());
}
