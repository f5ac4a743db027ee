/*
 * Averages the last size angles in degrees as a circular mean. Each angle becomes a unit vector,
 * its cosine and sine go into two ring buffers with running sums, and atan2 recovers the mean
 * direction. This avoids the wrong answer a plain average gives across the 0/360 boundary.
 */
package com.jalnerio.frederic.roadsafetymate.utils;

public class RollingAngleMean {
    private double[] samples_cos;
    private double[] samples_sin;
    private double total_cos    = 0.0;
    private double total_sin    = 0.0;
    private int    index        = 0;
    private int    size;
    private boolean badInit = false;
    private boolean bufferIsFull = false;

    public RollingAngleMean(int _size) {
        init(_size);
    }

    /**
     * A size of zero or less marks the object unusable: add then does nothing and getAverage
     * returns 0.
     */
    public void init(int _size) {
        if (_size <= 0) {
            badInit= true;
        } else {
            size         = _size;
            this.badInit= false;
            index = 0;
            total_cos = 0.0;
            total_sin = 0.0;
            this.bufferIsFull = false;
            samples_cos  = new double[size];
            samples_sin  = new double[size];

            for (int i = 0; i < size; i++) {
                samples_cos[i] = 0.0;
                samples_sin[i] = 0.0;
            }
        }
    }

    /**
     * Once the buffer has wrapped, the slot at index holds the oldest sample, so its parts are
     * taken out of the sums as the new ones go in.
     */
    public void add(double _in) {
        if (false == this.badInit) {
            double cos_val = Math.cos(Math.toRadians(_in));
            double sin_val = Math.sin(Math.toRadians(_in));
            // add val
            total_cos += cos_val;
            total_sin += sin_val;
            // remove old
            total_cos -= samples_cos[index];
            total_sin -= samples_sin[index];
            // save new value
            samples_cos[index] = cos_val;
            samples_sin[index] = sin_val;

            // increment
            if (++index == size) {
                this.bufferIsFull = true;
                index = 0;
            }
        }
    }

    public double getAverage() {
        double angle = 0;
        if (badInit) {
            angle = 0;
        } else {
            // Dividing both sums by size does not change the angle atan2 returns, and empty zero
            // slots add no direction. With size 2 and angles 350 and 10, the sines cancel and the
            // cosine sum is positive, so the result is 0 rather than 180.
            double rad = Math.atan2(total_sin / (double) size, total_cos / (double) size);
            angle = Math.toDegrees(rad);
            // Maps the -180 to 180 range of atan2 onto 0 to 360.
            if (angle < 0) {
                angle += 360;
            }
        }
        return angle;
    }

    public boolean isBufferFull() {
        return this.bufferIsFull;
    }
}
