// Stand-in for Cloud Firestore's settings: holds the local cache settings (the store is in memory anyway).
package com.google.firebase.firestore;

public class FirebaseFirestoreSettings {
    public final MemoryCacheSettings localCacheSettings;

    private FirebaseFirestoreSettings(MemoryCacheSettings localCacheSettings) {
        this.localCacheSettings = localCacheSettings;
    }

    public static class Builder {
        private MemoryCacheSettings localCacheSettings;

        public Builder() {
        }

        public Builder(FirebaseFirestoreSettings settings) {
            this.localCacheSettings = settings.localCacheSettings;
        }

        public Builder setLocalCacheSettings(MemoryCacheSettings settings) {
            this.localCacheSettings = settings;
            return this;
        }

        public FirebaseFirestoreSettings build() {
            return new FirebaseFirestoreSettings(localCacheSettings);
        }
    }
}
