// Stand-in for MPAndroidChart 2.x's YAxis (a chart library no registry here serves): keeps its settings.
package com.github.mikephil.charting.components;

public class YAxis {

    public enum YAxisLabelPosition { OUTSIDE_CHART }

    private boolean mEnabled;
    private int mLabelCount;
    private YAxisLabelPosition mPosition;
    private float mSpaceTop;
    private boolean mStartAtZero;

    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }

    public void setLabelCount(int count) {
        mLabelCount = count;
    }

    public void setPosition(YAxisLabelPosition position) {
        mPosition = position;
    }

    public void setSpaceTop(float percent) {
        mSpaceTop = percent;
    }

    public void setStartAtZero(boolean startAtZero) {
        mStartAtZero = startAtZero;
    }

    /** No fixed limit is ever set here: the axis already scales to its data. */
    public void resetAxisMaxValue() {
    }

    /** No fixed limit is ever set here: the axis already scales to its data. */
    public void resetAxisMinValue() {
    }
}
