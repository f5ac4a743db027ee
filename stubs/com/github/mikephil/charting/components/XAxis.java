// Stand-in for MPAndroidChart 2.x's XAxis (a chart library no registry here serves): keeps its settings.
package com.github.mikephil.charting.components;

public class XAxis {

    public enum XAxisPosition { BOTTOM }

    private XAxisPosition mPosition;
    private boolean mDrawGridLines;
    private int mSpaceBetweenLabels;
    private int mLabelsToSkip;

    public void setPosition(XAxisPosition position) {
        mPosition = position;
    }

    public void setDrawGridLines(boolean enabled) {
        mDrawGridLines = enabled;
    }

    public void setSpaceBetweenLabels(int characters) {
        mSpaceBetweenLabels = characters;
    }

    public void setLabelsToSkip(int count) {
        mLabelsToSkip = count;
    }
}
