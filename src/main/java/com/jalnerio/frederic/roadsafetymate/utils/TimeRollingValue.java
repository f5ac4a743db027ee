/*
 * Sums the values inside a sliding time window. add only appends; getTotal drops samples older
 * than windowTime seconds and sums the rest, so the list shrinks only when it is queried.
 * Timestamps are nanoseconds, which NANO2S turns into seconds.
 */
package com.jalnerio.frederic.roadsafetymate.utils;

import java.util.Vector;

public class TimeRollingValue {
    public class TimeValueCouple {
        public long timestamp;
        public double value;

        public TimeValueCouple(long _timestamp, double _value) {
            timestamp = _timestamp;
            value = _value;
        }
    }

    private Vector<TimeValueCouple> items;
    private static final float NANO2S = 1E-9f;
    private float windowTime;
    private int   maxSize;

    private long   validTimestamp =0;

    public TimeRollingValue(int _maxSize, float _windowTime)
    {
        items = new Vector<TimeValueCouple> (_maxSize);
        this.windowTime = _windowTime;
        this.maxSize = _maxSize;
    }

    public void add(long _timestamp, double _x) {
        // add new value
        items.add( new  TimeValueCouple(_timestamp , _x));
    }

    /**
     * Stores the first kept sample in insertion order as validTimestamp. Example: with a 2 s
     * window, samples at 0, 1.5 and 3 s, and a query at 3.5 s, the ages are 3.5, 2 and 0.5 s. The
     * last two are kept, and validTimestamp becomes 1.5 s.
     */
    public float getTotal(long _timestamp) {
        float total = 0;
        validTimestamp = 0;
        Vector<TimeValueCouple> newItems = new Vector<TimeValueCouple> (maxSize);
        for (int i=0; i< items.size(); ++i) {
            TimeValueCouple val = items.elementAt(i);
            float dt = (_timestamp - val.timestamp) *NANO2S;
            if (dt <= this.windowTime) {
                if (validTimestamp == 0) {
                    validTimestamp = val.timestamp;
                }
                newItems.add(val);
                total +=val.value;
            }
        }
        // delete old values
        items = new Vector<TimeValueCouple> (newItems);

        return total;
    }

    /**
     * Returns NaN when nothing is in the window or when the span is not above half the window. The
     * span is cut to whole seconds: in the getTotal example it is 2 s, which is above 1, so the
     * total is divided by 2.
     */
    public float getRate(long _timestamp) {
        float rate = Float.NaN;
        float total = this.getTotal(_timestamp);
        // check timestamp

        if (validTimestamp != 0) {
            long deltaTime = (long)((_timestamp - validTimestamp) *NANO2S);
            if (deltaTime > this.windowTime/2) {
                rate = total / (float) deltaTime;
            }
        }
        return rate;
    }

}
