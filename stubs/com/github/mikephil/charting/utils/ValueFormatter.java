// Stand-in for MPAndroidChart 2.x's ValueFormatter (a chart library no registry here serves).
package com.github.mikephil.charting.utils;

public interface ValueFormatter {

    String getFormattedValue(float value);
}
