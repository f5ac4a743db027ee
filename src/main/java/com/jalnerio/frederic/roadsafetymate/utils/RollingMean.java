/*
 * Keeps the last size samples in a ring buffer with a running total, giving a moving average and
 * sum at constant cost per sample.
 */
package com.jalnerio.frederic.roadsafetymate.utils;

public class RollingMean {
    private double[] samples;
    private double total    = 0.0;
    private int    index    = 0;
    public int    size;
    private boolean badInit = false;
    private boolean bufferIsFull = false;

    public RollingMean(int _size) {
        init(_size);
    }

    /**
     * The size comes from MathUtils.getNumberOfSamplesInPeriod; a result of zero or less leaves
     * the object unusable.
     */
    public RollingMean(double _periodInMs, double _samplingTimeInMs) {
        int computeSize = MathUtils.getNumberOfSamplesInPeriod(_periodInMs, _samplingTimeInMs);
        init (computeSize);
    }

    /**
     * A size of zero or less sets badInit. After that, add does nothing and getAverage and
     * getTotal return 0.
     */
    public void init(int _size) {
        if (_size <= 0) {
            badInit= true;
        } else {
            size         = _size;
            this.badInit= false;
            index = 0;
            total = 0.0;
            this.bufferIsFull = false;
            samples = new double[size];
            for (int i = 0; i < size; i++) {
                samples[i] = 0.0;
            }
        }
    }

    public void add(double _x) {
        if (false ==  badInit) {
        // subtract the last reading:
            total -= samples[index];
            samples[index] = _x;
            total += _x;

            // increment
            if  (++index == size) {
                this.bufferIsFull = true;
                index = 0;
            }
        }
    }

    /**
     * Only values strictly greater than the ceiling are dropped; a value equal to it is kept.
     */
    public void addWithCeiling(double _x, double _ceilingValue) {
        // if value > _ceilingValue => ignore
        if (_x > _ceilingValue) {
            return;
        }

        this.add(_x);
    }

    public double getAverage() {
        double average = 0;
        if (badInit) {
            average =0;
        } else {
            // Always divides by size, so empty slots count as zeros until the buffer fills. With
            // size 4 and samples 2 and 4, the average is 6 / 4 = 1.5.
            average = total / (double) size;
        }
        return average;
    }

    public double getTotal() {
        double tot = 0;
        if (badInit) {
            tot =0;
        } else {
            tot = total;
        }
        return tot;
    }

    public boolean isBufferFull() {
        return this.bufferIsFull;
    }

}
