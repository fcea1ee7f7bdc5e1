/*
 * Stand-in for the analytics services (Firebase Analytics, Mixpanel), which can't be reached
 * here. Events go to the log only; nothing is sent.
 */
package com.bravazo.sharedlibrary;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

public class Analytics {

    private static final String TAG = "Analytics";

    /**
     * The key names the analytics project; with no service there is nothing to set up.
     */
    public static void init(Context context, String key) {
    }

    public static void initMixpanel(Activity activity) {
    }

    public static void logEvent(String name) {
        Log.d(TAG, name);
    }

    /**
     * Actions taken during the trial are logged as events of their own while the app's
     * "record_trial_actions" preference is on.
     */
    public static void logTrialAction(Activity activity, String action) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        if (prefs.getBoolean("record_trial_actions", false) && IAP.isTrial(activity))
            logEvent("trial_action_" + action);
    }
}
