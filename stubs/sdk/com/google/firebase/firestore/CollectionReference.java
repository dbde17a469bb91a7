// Stand-in for Cloud Firestore's CollectionReference: a collection of the in-memory store.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CollectionReference {
    final FirebaseFirestore db;
    final String path;

    CollectionReference(FirebaseFirestore db, String path) {
        this.db = db;
        this.path = path;
    }

    public DocumentReference document(String id) {
        return new DocumentReference(this, id);
    }

    /** Answers a copy of every document now in the collection. */
    public Task<QuerySnapshot> get() {
        List<QueryDocumentSnapshot> documents = new ArrayList<>();
        synchronized (db.store) {
            Map<String, Map<String, Object>> collection = db.store.get(path);
            if (collection != null) {
                for (Map.Entry<String, Map<String, Object>> entry : collection.entrySet()) {
                    documents.add(new QueryDocumentSnapshot(entry.getKey(), new HashMap<>(entry.getValue())));
                }
            }
        }
        // Answers an already completed Task, while Firestore's get() completes later from its
        // server or cache.
        return Task.forResult(new QuerySnapshot(documents));
    }
}
