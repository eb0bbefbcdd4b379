/*
 * Stand-in for Firebase Remote Config (a Google service, not rebuilt here): no value is fetched,
 * so every key answers the in-app default, false or "".
 */
package com.google.firebase.remoteconfig;

public class FirebaseRemoteConfig {

    public static final FirebaseRemoteConfig INSTANCE = new FirebaseRemoteConfig();

    public static FirebaseRemoteConfig getInstance() {
        return INSTANCE;
    }

    public boolean getBoolean(String key) {
        return false;
    }

    public String getString(String key) {
        return "";
    }
}
