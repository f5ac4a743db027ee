/*
 * Keeps a sum and count of every sample since construction, with no window. getAverage is NaN
 * before the first sample, because it computes 0.0 / 0.0.
 */
package com.jalnerio.frederic.roadsafetymate.utils;

public class SimpleMean  {
    private int    size    = 0;
    private double total    = 0.0;

    public SimpleMean() {
        this.size = 0;
        total = 0.0;
    }

    public void add(double _x) {
            total += _x;
        size++;
    }

    /**
     * Values above the ceiling are not counted at all.
     */
    public void addWithCeiling(double _x, double _ceilingValue) {
        // if value > _ceilingValue => ignore
        if (_x > _ceilingValue) {
            return;
        }

        this.add(_x);
    }

    public double getAverage() {
        return total / (double) size;
    }
}
