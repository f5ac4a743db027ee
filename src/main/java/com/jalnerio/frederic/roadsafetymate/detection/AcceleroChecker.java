/*
 * Measures how often the accelerometer actually delivers events. startAcceleroCheck clears the
 * counters and registers this listener at the fastest rate. onSensorChanged passes accelerometer
 * events to analyseAcceleroEvent, which adds up the gaps between consecutive event timestamps.
 * After 201 gaps it unregisters and reports their mean, in microseconds, to every added listener.
 * The counters and checkIsFinished are shared by the start call and the event path, so each new
 * measurement needs another startAcceleroCheck call.
 */
package com.jalnerio.frederic.roadsafetymate.detection;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.jalnerio.frederic.roadsafetymate.utils.SensorsHelper;

import java.util.ArrayList;

public class AcceleroChecker  implements SensorEventListener {
    Context context = null;
    ArrayList<AcceleroCheckerListener> listeners = new ArrayList<AcceleroCheckerListener>();


    SensorManager mSensorManager;
    Sensor mAccSensor;
    int eventCounter = 0;
    long storeDataTimestamp = 0;
    float deltaSum = 0;
    /**
     * Set once 201 gaps have been counted; later events are dropped until startAcceleroCheck
     * clears it.
     */
    boolean checkIsFinished = false;

    public AcceleroChecker(Context _context){
        this.context = _context;
        mSensorManager = (SensorManager) _context.getSystemService(Context.SENSOR_SERVICE);
        mAccSensor = SensorsHelper.getSensorHelper().getAcceleroSensor(_context);
    }


    public void startAcceleroCheck() {
        storeDataTimestamp = 0;
        eventCounter = 0;
        deltaSum = 0;
        mSensorManager.registerListener(this, mAccSensor, SensorManager.SENSOR_DELAY_FASTEST);
        checkIsFinished = false;
    }


    public boolean isAcceleroAvailable() {
        return mAccSensor != null;
    }


    /**
     * Returns 0 when there is no accelerometer; otherwise the sensor's own minimum delay, which
     * Android reports in microseconds.
     */
    public int getMinDelayInMicroSeconds() {
        int result = 0;
        if (mAccSensor != null) {
            result = mAccSensor.getMinDelay();
        }
        return result;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    @Override
    public void onSensorChanged(SensorEvent event) {

        // Any exception while handling an event is caught and discarded, so that event is simply
        // not counted.
        try {

            if (event != null) {

                if (!checkIsFinished) {

                    switch (event.sensor.getType()) {

                        case Sensor.TYPE_ACCELEROMETER:
                            final float[] accEventValues = event.values.clone();
                            final long sensorEventTimestamp = event.timestamp;
                            analyseAcceleroEvent(accEventValues, sensorEventTimestamp);
                            break;

                    }
                }
            }
        } catch(Exception e){
        }
    }

    private void analyseAcceleroEvent(float[] accValues, long _sensorEventTimestamp) {

        // The first event after a start only records its timestamp: storeDataTimestamp is still 0,
        // so no gap can be formed yet.
        long delta = _sensorEventTimestamp - storeDataTimestamp;

        if (storeDataTimestamp != 0 && !checkIsFinished) {
            deltaSum += delta;
            eventCounter++;
            if (eventCounter > 200) {
                checkIsFinished = true;
                mSensorManager.unregisterListener(this);
                // Event timestamps are in nanoseconds, so dividing by 1000 gives microseconds. For
                // example, 201 gaps of 5,000,000 ns sum to 1,005,000,000, which gives 1,005,000 /
                // 201 = 5000 µs per event.
                sendCheckCompleted((deltaSum/1000)/(float)eventCounter);
            }
        }

        storeDataTimestamp = _sensorEventTimestamp;
    }

    /*
     * Dispatcher to all clients listeners
     */
    public void sendCheckCompleted(float _samplingPeriod) {
        for (AcceleroCheckerListener listener : listeners) {
            listener.onAcceleroCheckCompleted(_samplingPeriod);

        }
    }

    /*
     * Interface onAcceleroCheckCompleted
     * Should be implemented by client to recever the sensor analysis result
     */
    public interface AcceleroCheckerListener {
        public void onAcceleroCheckCompleted(float _samplingPeriod);
    }

    /*
     * add client Listener on service
     */
    public void setOnCheckCompletedListener(AcceleroCheckerListener listener) {
        // Listeners are appended with no duplicate check, so adding one twice makes it get the
        // result twice.
        listeners.add(listener);
    }

}
