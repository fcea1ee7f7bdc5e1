package com.bravazo.sharedlibrary.weather;

/**
 * The units CurrentConditionsMeasureFormatter can print current conditions in.
 */
public enum CurrentConditionsMeasureUnit {
    CELSIUS,
    FAHRENHEIT,
    KILOMETERS_PER_HOUR,
    MILES_PER_HOUR
}
