/*
 * Keeps local-notification bookkeeping in one private SharedPreferences file. A scheduler takes a
 * fresh alarm request code from nextPushId and then records the id-to-code pair with savePushId.
 * getPushIdMap reads the JSON map back in insertion order, and removePushId or clearAll drop
 * entries from it. Separately, markShown stores the notification number an id was displayed under,
 * and cancel later removes that notification and its record. The map methods are synchronized on
 * the class so their read-modify-write cycles cannot interleave; markShown and cancel are not
 * synchronized.
 */
package com.seldalia.nativesdk.lib;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.seldalia.nativesdk.utils.Util;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The SDK's one preference store. It also keeps the scheduled local notifications, as a JSON map
 * of notification id to alarm request code, and the on-screen notification shown for each id.
 */
public final class NotificationCanceller {
    private static final String PREFS_NAME = "pp_native_sdk";
    private static final String PUSH_ID_MAP = "pp_push_id_map";
    private static final String PUSH_ID_LAST = "pp_push_id_last";
    /**
     * Each shown id gets its own int key made from this prefix, e.g. id "n1" is stored under
     * "pp_push_shown_n1".
     */
    private static final String SHOWN_PREFIX = "pp_push_shown_";

    public static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Id to alarm request code, in the order the ids were first saved. Empty when nothing is stored.
     */
    public static synchronized LinkedHashMap<String, Integer> getPushIdMap(Context context) {
        LinkedHashMap<String, Integer> map = new LinkedHashMap<>();
        try {
            // A missing key falls back to "{}", so the first read returns an empty map instead of
            // failing. If the stored text is not valid JSON or holds a value that is not an int,
            // the error is logged and the entries read before it are returned.
            JSONObject json = new JSONObject(getPreferences(context).getString(PUSH_ID_MAP, "{}"));
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String id = keys.next();
                map.put(id, json.getInt(id));
            }
        } catch (JSONException e) {
            Util.exception(e);
        }
        return map;
    }

    private static void savePushIdMap(Context context, Map<String, Integer> map) {
        // The whole map is written back as one JSON string. apply() persists in the background,
        // but the in-memory preferences change at once, so the next getPushIdMap already sees the
        // new map.
        getPreferences(context).edit().putString(PUSH_ID_MAP, new JSONObject(map).toString()).apply();
    }

    /**
     * A new request code from a stored counter: never 0, which callers read as "none", and never
     * one already in the map.
     */
    public static synchronized int nextPushId(Context context) {
        LinkedHashMap<String, Integer> map = getPushIdMap(context);
        // The search starts just past the stored counter, e.g. a counter of 5 with 6 already
        // mapped yields 7. Past Integer.MAX_VALUE the increment wraps to negative values, and the
        // zero check skips 0 when counting comes back up through it.
        int code = getPreferences(context).getInt(PUSH_ID_LAST, 0);
        do {
            code++;
        } while (code == 0 || map.containsValue(code));
        // The counter is saved before the code goes into the map, so a second call before
        // savePushId still gets a different value.
        getPreferences(context).edit().putInt(PUSH_ID_LAST, code).apply();
        return code;
    }

    public static synchronized void savePushId(Context context, String id, int requestCode) {
        LinkedHashMap<String, Integer> map = getPushIdMap(context);
        // Putting an id that is already mapped replaces its code but keeps its original place in
        // the LinkedHashMap order.
        map.put(id, requestCode);
        savePushIdMap(context, map);
    }

    public static synchronized void removePushId(Context context, String id) {
        LinkedHashMap<String, Integer> map = getPushIdMap(context);
        // Removing an id that is not mapped still rewrites the same map unchanged.
        map.remove(id);
        savePushIdMap(context, map);
    }

    /**
     * Wipes the id map only; the rest of the store (device id, user data, language) stays.
     */
    public static synchronized void clearAll(Context context) {
        // PUSH_ID_LAST and the shown keys are kept, so request codes keep counting up after a
        // clear.
        getPreferences(context).edit().remove(PUSH_ID_MAP).apply();
    }

    /**
     * Records the notification number an id was last shown under, so cancel can find it.
     */
    public static void markShown(Context context, String id, int notificationId) {
        // A null or empty id is skipped, so this method never writes the bare prefix as a key.
        if (!TextUtils.isEmpty(id)) {
            getPreferences(context).edit().putInt(SHOWN_PREFIX + id, notificationId).apply();
        }
    }

    /**
     * Removes the notification still on screen from an earlier alarm with the same id.
     */
    public static void cancel(Context context, String id) {
        // 0 is both the default for an unmarked id and the value read as "nothing to cancel".
        int shown = getPreferences(context).getInt(SHOWN_PREFIX + id, 0);
        if (shown == 0) {
            return;
        }
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.cancel(shown);
        }
        // The record is dropped after cancelling, so a second cancel for the same id returns
        // early.
        getPreferences(context).edit().remove(SHOWN_PREFIX + id).apply();
    }
}
