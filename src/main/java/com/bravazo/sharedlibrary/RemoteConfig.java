/*
 * Stand-in for Firebase Remote Config, which can't be reached here. Values come only from the
 * in-app defaults (res/xml/remote_config_defaults.xml, handed over through setDefaultsAsync as the
 * app does at start); the fetch has nothing to fetch and completes at once.
 */
package com.bravazo.sharedlibrary;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.xmlpull.v1.XmlPullParser;

import java.util.HashMap;
import java.util.Map;

/**
 * Remote flags and numbers. A key that the defaults don't name reads as false, 0 or "", as
 * Firebase's static defaults do.
 */
public class RemoteConfig {

    private static RemoteConfig sInstance = null;

    private final Map<String, String> mValues = new HashMap<>();

    private RemoteConfig() {
    }

    public static synchronized RemoteConfig remoteConfig() {
        if (sInstance == null)
            sInstance = new RemoteConfig();
        return sInstance;
    }

    /**
     * Reads the defaults file (a defaultsMap of entry/key/value) with the application context
     * the app stored in SharedConstants. The values replace any set before.
     */
    public Task<Void> setDefaultsAsync(int resourceId) {
        Map<String, String> values = readDefaults(SharedConstants.APPLICATION_CONTEXT, resourceId);
        synchronized (mValues) {
            mValues.clear();
            mValues.putAll(values);
        }
        return Tasks.forResult(null);
    }

    /**
     * There is no server to fetch from, so nothing new is activated (false).
     */
    public Task<Boolean> fetchAndActivate() {
        return Tasks.forResult(Boolean.FALSE);
    }

    static Map<String, String> readDefaults(Context context, int resourceId) {
        Map<String, String> values = new HashMap<>();
        XmlResourceParser parser = context.getResources().getXml(resourceId);
        try {
            String key = null;
            String value = null;
            String tag = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    tag = parser.getName();
                    if ("entry".equals(tag)) {
                        key = null;
                        value = null;
                    }
                } else if (event == XmlPullParser.TEXT) {
                    if ("key".equals(tag))
                        key = parser.getText().trim();
                    else if ("value".equals(tag))
                        value = parser.getText().trim();
                } else if (event == XmlPullParser.END_TAG) {
                    if ("entry".equals(parser.getName()) && key != null)
                        values.put(key, value == null ? "" : value);
                    tag = null;
                }
            }
        } catch (Exception e) {
            Log.w("RemoteConfig", "Unable to read the remote config defaults", e);
        } finally {
            parser.close();
        }
        return values;
    }

    private static String value(String key) {
        RemoteConfig config = remoteConfig();
        synchronized (config.mValues) {
            return config.mValues.get(key);
        }
    }

    public static boolean bool(String key) {
        String v = value(key);
        if (v == null)
            return false;
        v = v.toLowerCase();
        return v.equals("true") || v.equals("1") || v.equals("yes") || v.equals("on") || v.equals("y") || v.equals("t");
    }

    public static long number(String key) {
        String v = value(key);
        if (v == null)
            return 0;
        try {
            return Long.parseLong(v);
        } catch (NumberFormatException e) {
            try {
                return (long) Double.parseDouble(v);
            } catch (NumberFormatException e1) {
                return 0;
            }
        }
    }

    public static String string(String key) {
        String v = value(key);
        return v == null ? "" : v;
    }

    /**
     * A message to show once at start; only a fetch could bring one, so there is none.
     */
    public static String startupMessage() {
        return null;
    }
}
