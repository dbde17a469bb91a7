// Stand-in for Cloud Firestore's MemoryCacheSettings: holds the garbage collection settings.
package com.google.firebase.firestore;

public class MemoryCacheSettings {
    public final MemoryLruGcSettings gcSettings;

    private MemoryCacheSettings(MemoryLruGcSettings gcSettings) {
        this.gcSettings = gcSettings;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private MemoryLruGcSettings gcSettings;

        public Builder setGcSettings(MemoryLruGcSettings gcSettings) {
            this.gcSettings = gcSettings;
            return this;
        }

        public MemoryCacheSettings build() {
            return new MemoryCacheSettings(gcSettings);
        }
    }
}
