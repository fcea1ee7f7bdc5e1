/*
 * Stand-in for Firebase Crashlytics (com.google.firebase:firebase-crashlytics), which no registry
 * serves here. Only the members the app calls. No crash report or custom key is sent anywhere.
 */
package com.google.firebase.crashlytics;

public class FirebaseCrashlytics {

    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    private FirebaseCrashlytics() {
    }

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    /**
     * A custom key would be attached to later crash reports; with no reporting there is nothing
     * to attach it to.
     */
    public void setCustomKey(String key, String value) {
    }

    public void setCustomKey(String key, long value) {
    }
}
