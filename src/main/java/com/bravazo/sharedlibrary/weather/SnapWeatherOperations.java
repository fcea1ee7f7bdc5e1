/*
 * Stand-in for the weather / geolocation service that finds the default weather location; it
 * can't be reached here, so no "weatherLocation" is stored.
 */
package com.bravazo.sharedlibrary.weather;

import android.content.Context;

public class SnapWeatherOperations {

    public static void loadDefaultLocation(Context context) {
    }
}
