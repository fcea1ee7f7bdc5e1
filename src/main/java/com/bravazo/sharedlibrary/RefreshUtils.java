package com.bravazo.sharedlibrary;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Keeps refreshes of a list (keyed by album id or tab) from running too often. The start of each
 * refresh is recorded; a background refresh waits BACKGROUND_INTERVAL_MS after the last one, a
 * refresh the user asks for only FOREGROUND_INTERVAL_MS, the time one usually takes.
 */
public class RefreshUtils {
    private static final String PREF_PREFIX = "refresh_time_";
    private static final long BACKGROUND_INTERVAL_MS = 15 * 60 * 1000L;
    private static final long FOREGROUND_INTERVAL_MS = 10 * 1000L;

    /**
     * Due when the last refresh is older than the background interval, and the list is not so
     * long (more than RemoteConfig "refresh_max_items", when that is set) that a silent reload
     * costs too much.
     */
    public static boolean shouldBackgroundRefresh(Context context, String key, int count) {
        long max = RemoteConfig.number("refresh_max_items");
        if (max > 0 && count > max)
            return false;
        return System.currentTimeMillis() - lastRefresh(context, key) >= BACKGROUND_INTERVAL_MS;
    }

    public static void doingBackgroundRefresh(Context context, String key) {
        record(context, key);
    }

    /**
     * A refresh the user asked for runs unless one started moments ago. Without a list yet
     * (count -1) it always runs.
     */
    public static boolean shouldForegroundRefresh(Context context, String key, int count) {
        if (count < 0)
            return true;
        return System.currentTimeMillis() - lastRefresh(context, key) >= FOREGROUND_INTERVAL_MS;
    }

    public static void doingForegroundRefresh(Context context, String key) {
        record(context, key);
    }

    public static boolean hasRefreshedSince(Context context, long time, String key) {
        return lastRefresh(context, key) > time;
    }

    private static long lastRefresh(Context context, String key) {
        long last = PreferenceManager.getDefaultSharedPreferences(context).getLong(PREF_PREFIX + key, 0);
        // A time ahead of now (the clock was set back) does not block refreshes.
        return last > System.currentTimeMillis() ? 0 : last;
    }

    private static void record(Context context, String key) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putLong(PREF_PREFIX + key, System.currentTimeMillis());
        editor.apply();
    }
}
