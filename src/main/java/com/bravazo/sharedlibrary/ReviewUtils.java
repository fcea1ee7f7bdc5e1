/*
 * Stand-in for the store review prompts (Play in-app review, Amazon review), which can't be
 * reached here: no prompt is ever available, so none is shown.
 */
package com.bravazo.sharedlibrary;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class ReviewUtils {

    private static final String PREF_REVIEW_IMMEDIATE = "review_immediate";

    /**
     * Whether the settings may offer the store review entries.
     */
    public static boolean reviewAllowed(Context context) {
        return true;
    }

    /**
     * Whether the store's in-app review prompt can be shown on this device.
     */
    public static boolean hasGooglePlayPrompt(Context context, boolean tv) {
        return false;
    }

    public static void askGooglePlay(Activity activity) {
        askGooglePlay(activity, true);
    }

    public static void askGooglePlay(Activity activity, boolean fallbackToStore) {
    }

    /**
     * Set when the next return to the album list should ask for a review at once.
     */
    public static boolean reviewImmediate(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean(PREF_REVIEW_IMMEDIATE, false);
    }

    public static void setReviewImmediate(Context context, boolean immediate) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putBoolean(PREF_REVIEW_IMMEDIATE, immediate);
        editor.apply();
    }

    /**
     * The moments at which a review prompt may come up; with no prompt there is nothing to do.
     */
    public static void settings(Activity activity, boolean tv, boolean amazon) {
    }

    public static void accountSheet(Activity activity, boolean tv, boolean amazon) {
    }

    public static void listThumbnails(Activity activity, boolean tv, boolean amazon) {
    }

    public static void showInfo(Activity activity, boolean tv, boolean amazon) {
    }

    public static void sharePhoto(Activity activity, boolean tv) {
    }

    public static void savePhotos(Activity activity, boolean tv, boolean amazon, int score) {
    }

    /**
     * The user's standing for a review prompt; with no prompt it is 0.
     */
    public static int score(Activity activity) {
        return 0;
    }
}
