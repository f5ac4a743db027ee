/*
 * Turns chart values into text with a DecimalFormat pattern that is fixed when the formatter is
 * built.
 */
package com.jalnerio.frederic.roadsafetymate.utils;

import com.github.mikephil.charting.utils.ValueFormatter;

import java.text.DecimalFormat;

/**
 * Format value definition for graphic
 */
public class CustomValueFormatter implements ValueFormatter {

    private DecimalFormat mFormat;

    /**
     * Constructor
     *
     * @param format
     */
    public CustomValueFormatter(String format) {
        // For example, the pattern "0.0" formats 3.14159f as "3.1".
        mFormat = new DecimalFormat(format);
    }

    @Override
    public String getFormattedValue(float v) {
        return mFormat.format(v);
    }
}
