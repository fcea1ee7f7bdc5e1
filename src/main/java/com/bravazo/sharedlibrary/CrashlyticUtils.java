/*
 * Stand-in for the Firebase Crashlytics set-up, which can't be reached here (see
 * stubs/com/google/firebase/crashlytics). No crash report is sent.
 */
package com.bravazo.sharedlibrary;

import android.app.Application;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.UUID;

public class CrashlyticUtils {

    /**
     * Tags later reports with the app flavour ("N" or "G").
     */
    public static void start(Application application, String flavour) {
        FirebaseCrashlytics.getInstance().setCustomKey("flavour", flavour);
    }

    /**
     * A new user id for crash reports: the tag and a random UUID.
     */
    public static String generateID(String tag) {
        return tag + "-" + UUID.randomUUID().toString();
    }
}
