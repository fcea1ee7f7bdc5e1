package com.bravazo.sharedlibrary;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class WhatsNew {
    private static final String PREF_SEEN_VERSION = "whatsnew";

    /**
     * Shows the what's-new note once for each version newer than the last one the user saw.
     * Installs that never recorded one count as having seen minVersion.
     */
    public static void show(Activity activity, int minVersion, int currentVersion) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        int seen = Math.max(minVersion, prefs.getInt(PREF_SEEN_VERSION, minVersion));
        if (currentVersion <= seen)
            return;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(PREF_SEEN_VERSION, currentVersion);
        editor.apply();
        if (activity.isFinishing())
            return;
        new AlertDialog.Builder(activity)
                .setTitle(R.string.whats_new_title)
                .setMessage(R.string.whats_new_message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
