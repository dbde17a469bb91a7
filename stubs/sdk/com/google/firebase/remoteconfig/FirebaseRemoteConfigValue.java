// Stand-in for Firebase Remote Config's FirebaseRemoteConfigValue: one value as a string.
package com.google.firebase.remoteconfig;

public interface FirebaseRemoteConfigValue {
    String asString();
}
