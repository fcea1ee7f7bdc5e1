/*
 * Stand-in for the reverse-geocoding service that turns a photo's coordinates into a place name;
 * it can't be reached here, so no place is ever looked up or known.
 */
package com.bravazo.sharedlibrary;

import android.content.Context;

public class LocationUtils {

    /**
     * The stored place name for these coordinates, or null when none was looked up.
     */
    public static String readLocation(Context context, Double latitude, Double longitude) {
        return null;
    }

    /**
     * Would look the place up and store it; there is no service to ask.
     */
    public static void writeLocation(Context context, Double latitude, Double longitude) {
    }
}
