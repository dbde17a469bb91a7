// Stand-in for Cloud Firestore's settings: the local cache settings, which change nothing (the store is in memory
// anyway).
package com.google.firebase.firestore;

public class FirebaseFirestoreSettings {
    private FirebaseFirestoreSettings() {
    }

    public static class Builder {
        public Builder() {
        }

        /**
         * Ignores the argument; Firestore's copy Builder starts from the given settings.
         */
        public Builder(FirebaseFirestoreSettings settings) {
        }

        public Builder setLocalCacheSettings(MemoryCacheSettings settings) {
            return this;
        }

        public FirebaseFirestoreSettings build() {
            return new FirebaseFirestoreSettings();
        }
    }
}
