/*
 * Turns a float into a localized short-width measurement string such as a temperature or speed, by
 * mapping the local unit enum to an ICU MeasureUnit and formatting it with a locale number format
 * whose fraction digits are capped by the caller.
 */
package com.bravazo.sharedlibrary.weather

import android.icu.text.MeasureFormat
import android.icu.text.NumberFormat
import android.icu.util.Measure
import android.icu.util.MeasureUnit
import java.util.Locale

private object CurrentConditionsMeasureFormatter {
    fun format(
        value: Float,
        unit: CurrentConditionsMeasureUnit,
        locale: Locale,
        maximumFractionDigits: Int,
    ): String {
        // This `when` has no else branch, so any new enum constant needs its own ICU mapping here.
        val measureUnit = when (unit) {
            CurrentConditionsMeasureUnit.CELSIUS -> MeasureUnit.CELSIUS
            CurrentConditionsMeasureUnit.FAHRENHEIT -> MeasureUnit.FAHRENHEIT
            CurrentConditionsMeasureUnit.KILOMETERS_PER_HOUR -> MeasureUnit.KILOMETER_PER_HOUR
            CurrentConditionsMeasureUnit.MILES_PER_HOUR -> MeasureUnit.MILE_PER_HOUR
        }
        val numberFormat = NumberFormat.getNumberInstance(locale).apply {
            // Trailing zeros are dropped, so with a maximum of 1, 21.0 prints as 21 and 21.46
            // rounds to 21.5.
            minimumFractionDigits = 0
            // `this.` is needed because the parameter has the same name as the property.
            this.maximumFractionDigits = maximumFractionDigits
        }
        val formatter = MeasureFormat.getInstance(locale, MeasureFormat.FormatWidth.SHORT, numberFormat)
        return formatter.formatMeasures(Measure(value, measureUnit))
    }
}
