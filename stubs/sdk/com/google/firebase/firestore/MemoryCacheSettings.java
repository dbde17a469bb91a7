// Stand-in for Cloud Firestore's MemoryCacheSettings: the garbage collection settings, which change nothing here.
package com.google.firebase.firestore;

public class MemoryCacheSettings {
    private MemoryCacheSettings() {
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        public Builder setGcSettings(MemoryLruGcSettings gcSettings) {
            return this;
        }

        public MemoryCacheSettings build() {
            return new MemoryCacheSettings();
        }
    }
}
