/*
 * Reads every document of the Firestore "settings" collection into the static settingsCache, keyed
 * by document id, and serves single documents from that cache as plain maps. loadSettings sets an
 * in-memory LRU cache and runs the query. onSettingsFetched then fills settingsCache and calls
 * back with 0 or 68002. loadAppVersion chains getSetting to pick out one document. The two save
 * methods each write one document from a new thread.
 */
package com.seldalia.nativesdk;

import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreSettings;
import com.google.firebase.firestore.MemoryCacheSettings;
import com.google.firebase.firestore.MemoryLruGcSettings;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.seldalia.nativesdk.interfaces.CommonDictCompleteListener;
import com.seldalia.nativesdk.utils.Util;

import java.util.HashMap;
import java.util.Map;

/**
 * Loads the Firestore "settings" collection into a process-wide cache, and writes order records
 * only while AppLovinConfig.cloudDbEnabled is set.
 */
public final class SettingsManager {

  /**
   * Raw static map shared by every caller. This class only adds or overwrites entries by document
   * id, so documents from an earlier load remain after a later one.
   */
  public static final HashMap settingsCache = new HashMap<>();

  public static void saveConsumeToken(String queryId, String tokenJson) {
    if (!AppLovinConfig.cloudDbEnabled) return;
    new Thread(() -> {
      final FirebaseFirestore db = FirebaseFirestore.getInstance();
      // The document id is the MD5 of queryId, and set replaces any earlier document with that id.
      final String docId = Util.md5(queryId);
      final DocumentReference docRef = db.collection("OrderConsume").document(docId);
      final Map<String, String> data = new HashMap<>();
      data.put("tokenJson", tokenJson);
      docRef.set(data)
          .addOnSuccessListener(aVoid -> Util.log("db write ok"))
          .addOnFailureListener(e -> {
            Util.log("db write error");
            Util.exception(e);
          });
    }).start();
  }

  public static void saveOrderSync(String orderId, String ppOrder) {
    if (!AppLovinConfig.cloudDbEnabled) return;
    if (orderId == null) return;
    new Thread(() -> {
      final FirebaseFirestore db = FirebaseFirestore.getInstance();
      final DocumentReference docRef = db.collection("OrderSync").document(orderId);
      final Map<String, String> data = new HashMap<>();
      data.put("order", ppOrder);
      docRef.set(data)
          .addOnSuccessListener(aVoid -> Util.log("db write ok"))
          .addOnFailureListener(e -> {
            Util.log("db write error");
            Util.exception(e);
          });
    }).start();
  }

  public static void loadSettings(CommonDictCompleteListener onComplete) {
    FirebaseFirestore db = FirebaseFirestore.getInstance();
    // The current settings are copied into the builder so that only the local cache changes, to an
    // in-memory cache with LRU garbage collection.
    FirebaseFirestoreSettings firestoreSettings = db.getFirestoreSettings();
    firestoreSettings = new FirebaseFirestoreSettings.Builder(firestoreSettings)
        .setLocalCacheSettings(MemoryCacheSettings.newBuilder()
            .setGcSettings(MemoryLruGcSettings.newBuilder().build()).build())
        .build();
    db.setFirestoreSettings(firestoreSettings);

    db.collection("settings").get()
        .addOnCompleteListener(task -> onSettingsFetched(onComplete, task));
  }

  public static void onSettingsFetched(
      CommonDictCompleteListener onComplete, Task task) {
    if (task.isSuccessful()) {
      final QuerySnapshot snapshot = (QuerySnapshot) task.getResult();
      for (QueryDocumentSnapshot document : snapshot) {
        settingsCache.put(document.getId(), document.getData());
      }
      Util.log("settingsMap: " + settingsCache);
      if (onComplete != null)
        onComplete.onComplete(0, settingsCache);
    } else {
      // On failure the cache keeps whatever an earlier load stored.
      if (onComplete != null) onComplete.onComplete(68002, null);
      Util.log("get failed with " + task.getException());
    }
  }

  public static void loadAppVersion(CommonDictCompleteListener onComplete) {
    // getSetting ignores the code passed in, so after a failed load it still answers from an
    // earlier cache with code 0.
    loadSettings((code, settings) -> getSetting(
        "app_version_android", onComplete, code, settings));
  }

  public static void getSetting(String id, CommonDictCompleteListener onCompleteListener,
                                int errorCode, Map settings) {
    // Emptiness is checked on the cache, not on the settings argument. An empty cache gives 68003.
    if (settingsCache.isEmpty()) {
      if (onCompleteListener != null) onCompleteListener.onComplete(
          68003, null);
      return;
    }
    if (id == null) {
      // A null id returns the passed settings map whole.
      if (onCompleteListener != null) onCompleteListener.onComplete(
          0, settings);
      return;
    }

    if (settingsCache.containsKey(id)) {
      Object document = settingsCache.get(id);
      Map<String, Object> map = new HashMap<>();
      // Keys are copied as strings into a new map. A cached document that is not a Map yields an
      // empty map, still with code 0.
      if (document instanceof Map<?, ?>) {
        try {
          Map<?,?> fields = (Map<?,?>) document;
          for (Object key : fields.keySet())
            map.put(key.toString(), fields.get(key));
        } catch (Exception e) {
          Util.exception(e);
        }
      }
      if (onCompleteListener != null)
        onCompleteListener.onComplete(0, map);
    } else {
      // An id that is not in the cache gives 68003 and null.
      if (onCompleteListener != null) onCompleteListener.onComplete(
          68003, null);
    }
  }
}
