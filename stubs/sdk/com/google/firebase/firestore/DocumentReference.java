// Stand-in for Cloud Firestore's DocumentReference: one document of the in-memory store.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class DocumentReference {
    private final CollectionReference collection;
    private final String id;

    DocumentReference(CollectionReference collection, String id) {
        this.collection = collection;
        this.id = id;
    }

    /** Replaces the document with the fields of the given map. */
    public Task<Void> set(Object data) {
        // Only a Map is accepted here; Firestore's set also takes a custom object and maps its
        // fields.
        if (!(data instanceof Map)) return Task.forException(new IllegalArgumentException("data must be a Map"));
        Map<String, Object> fields = new HashMap<>();
        for (Map.Entry<?, ?> entry : ((Map<?, ?>) data).entrySet()) fields.put(String.valueOf(entry.getKey()), entry.getValue());
        synchronized (collection.db.store) {
            collection.db.store.computeIfAbsent(collection.path, k -> new LinkedHashMap<>()).put(id, fields);
        }
        return Task.forResult(null);
    }
}
