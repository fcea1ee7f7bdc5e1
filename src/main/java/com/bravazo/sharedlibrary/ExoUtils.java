/*
 * Stand-in for the ExoPlayer (androidx.media3) side of video preloading: media3 is not available
 * to this build, so no player is created and nothing is preloaded. getPRELOAD_IMAGE() and
 * getPRELOAD_URL() return null, so callers take their normal (not preloaded) playback path. The
 * preload cache directory is real.
 */
package com.bravazo.sharedlibrary;

import android.content.Context;

import androidx.media3.datasource.DataSource;

import java.io.File;

public class ExoUtils {

    private static final String CACHE_DIR = "exo_preload";

    private static File sCacheDir = null;

    /** Prepares the preload cache directory in the app's cache. */
    public static synchronized void initPool(Context context) {
        sCacheDir = new File(context.getCacheDir(), CACHE_DIR);
        sCacheDir.mkdirs();
    }

    /** With a player this reads the device's decoder capabilities once; the stand-in has none. */
    public static void loadCapabilities() {
    }

    public static void startPreload(Context context, String id, String url, String cacheKey) {
        startPreload(context, id, url, cacheKey, null);
    }

    /** With a player this fills the cache (under cacheKey, or the URL) ahead of playback; here it fetches nothing. */
    public static synchronized void startPreload(Context context, String id, String url, String cacheKey, DataSource.Factory factory) {
        if (sCacheDir == null)
            initPool(context);
    }

    public static void clearPreloads() {
    }

    /** Id of the item whose preload finished, or null. */
    public static String getPRELOAD_IMAGE() {
        return null;
    }

    /** URL the finished preload was made for, or null. */
    public static String getPRELOAD_URL() {
        return null;
    }
}
