package com.bravazo.sharedlibrary;

import android.content.Context;
import android.preference.PreferenceManager;

import org.json.JSONException;
import org.json.JSONObject;

public class MusicUtils {
    private static final String PREF_PREFIX = "music_location_";

    /**
     * The music folder saved for the source (a JSON object with "id" and "title" under
     * "music_location_" + source), or null when none is saved or it cannot be read.
     */
    public static MusicLocation getMusicLocation(Context context, String source) {
        String saved = PreferenceManager.getDefaultSharedPreferences(context).getString(PREF_PREFIX + source, null);
        if (saved == null)
            return null;
        try {
            JSONObject object = new JSONObject(saved);
            String id = object.optString("id", null);
            if (id == null || id.isEmpty())
                return null;
            return new MusicLocation(source, id, object.optString("title", null));
        }
        catch (JSONException e) {
            Logger.log("Unreadable music location for " + source, e);
            return null;
        }
    }
}
