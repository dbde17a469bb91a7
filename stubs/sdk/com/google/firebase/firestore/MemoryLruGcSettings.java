// Stand-in for Cloud Firestore's MemoryLruGcSettings: a marker value (nothing is collected in this store).
package com.google.firebase.firestore;

public class MemoryLruGcSettings {
    private MemoryLruGcSettings() {
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        public MemoryLruGcSettings build() {
            return new MemoryLruGcSettings();
        }
    }
}
