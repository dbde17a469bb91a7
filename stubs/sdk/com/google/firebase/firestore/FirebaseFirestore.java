// Stand-in for Cloud Firestore: a small in-memory document store (collection -> document id -> fields)
// for this process, answering through Tasks.
package com.google.firebase.firestore;

import java.util.LinkedHashMap;
import java.util.Map;

public class FirebaseFirestore {
    private static final FirebaseFirestore instance = new FirebaseFirestore();
    /** The stored documents: collection path to (document id to fields). */
    final Map<String, Map<String, Map<String, Object>>> store = new LinkedHashMap<>();
    private FirebaseFirestoreSettings settings = new FirebaseFirestoreSettings.Builder().build();

    public static FirebaseFirestore getInstance() {
        return instance;
    }

    public FirebaseFirestoreSettings getFirestoreSettings() {
        return settings;
    }

    /**
     * Accepted at any time here; Firestore throws IllegalStateException once the instance has been
     * used.
     */
    public void setFirestoreSettings(FirebaseFirestoreSettings settings) {
        this.settings = settings;
    }

    public CollectionReference collection(String path) {
        return new CollectionReference(this, path);
    }
}
