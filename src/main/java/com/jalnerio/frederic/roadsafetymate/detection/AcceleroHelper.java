/*
 * Records a fixed window of accelerometer samples and turns it into per-axis frequency spectra.
 * startAnalysing registers for events at the fastest rate and arms a 15 s timeout. onSensorChanged
 * waits for the first non-zero reading, then analyseAcceleroEvent keeps one event per gap of more
 * than 5 ms in three 281-entry axis buffers. Once they are full, the next kept event stops the
 * sensor and derives the real sampling rate. Each axis then goes through filterSignal and
 * fftAnalyse, and the results go to the listeners and, for a fragment, to its chart.
 */
package com.jalnerio.frederic.roadsafetymate.detection;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.support.v4.app.Fragment;

import com.jalnerio.frederic.roadsafetymate.fragment.TuningHelperFragment;
import com.jalnerio.frederic.roadsafetymate.utils.RoadSafetyMateLogger;
import com.jalnerio.frederic.roadsafetymate.utils.RollingMean;
import com.jalnerio.frederic.roadsafetymate.utils.SensorsHelper;
import ddf.minim.analysis.FFT;

import java.util.ArrayList;

/*
 * Helper class running an FFT analysis on accelerometer samples
 */
public class AcceleroHelper implements SensorEventListener {

    private static final float NANO2S = 1.0f / 1000000000.0f;
    public static final float EPSILON = 0.000000001f;
    public static final int AXIS_X = 1;
    public static final int AXIS_Y = 2;
    public static final int AXIS_Z = 3;
    public static final int FFT_BUFFER_SIZE = 256;
    /**
     * Only spectrum bands below this many hertz get amplitudes: bands 0 to 49 are measured and
     * every later entry is zero.
     */
    public static final int MAX_FREQUENCY = 50;//Hz
    /**
     * fftAnalyse counts bands 0 to 14 as low and bands 15 to 49 as high when it forms its ratio.
     */
    public static final float CUTOFF_FREQ = 15.0f; //Hz
    public static final int BUFFER_OFFSET = 25; //points
    public static final int BUFFER_SIZE = FFT_BUFFER_SIZE + BUFFER_OFFSET; //256 points after FFT + 25 points=beginning of trended signal = 281 samples
    public static final double G_GROUND = 9.80665;
    public static final float SENSOR_PLOT_REFRESH_MS = 125;
    public static final float PI_SUR_180 = (float) (Math.PI / 180);
    public static final int FIFTEEN_MIN_IN_SECONDS = 900;
    Fragment fragment = null;
    Activity activity = null;
    Context context = null;
    ArrayList<acceleroAnalyserListener> listeners = new ArrayList<acceleroAnalyserListener>();
    SensorManager mSensorManager;
    Sensor mAccSensor;
    long sensorEventTimestamp;
    long lastGyroEventTimestamp;
    long gyroEventTimestamp;
    private float[] accEventValues = new float[3];
    boolean acceleroChecked = false;
    /**
     * Next write position in the three axis buffers; when it reaches BUFFER_SIZE the window is
     * full and the next kept event closes it.
     */
    public int fftBufferIndex = 0;
    public float[] nxBuffer = new float[BUFFER_SIZE];
    public float[] nyBuffer = new float[BUFFER_SIZE];
    public float[] nzBuffer = new float[BUFFER_SIZE];
    long fftFirstTimestamp = 0;
    float fftSamplingPeriod=0;
    FFT fftComputationService = null;
    /**
     * Minimum spacing between kept samples, in milliseconds. It also sets the nominal 200 Hz rate
     * of the FFT built in the constructors, which each finished window replaces with the measured
     * rate.
     */
    int recording_period_ms = 5;
    int angleDeg=0;
    private long mode = 0;
    private RollingMean mean = null;
    long stabEventTimestamp = 0;
    long storeDataTimestamp = 0;
    boolean recording = false;
    double previousAltitude = 0;
    long samples = 0;
    long firstEpoch = 0;
    long lastEpoch = 0;

    private final float[] deltaRotationVector = new float[4];
    int pitchState = 1;
    double pitch = 0;
    double roll = 0;
    double yaw = 0;
    float offset_roll = 0;
    float offset_pitch = 0;

    double minVerticalLoadFactor=100;
    double maxVerticalLoadFactor=-100;

    float startBattery = 0;
    float endBattery = 0;

    private long myTimeReference = 0;
    private long sensorTimeReference = 0;

    /**
     * Starts true, so the first event after construction is kept. analyseAcceleroEvent sets it
     * when more than 5 ms have passed since the last kept event and clears it when it keeps one.
     */
    boolean time_is_up = true;
    private long elapsedTime=0;
    private long maxRecordingTimeInSeconds = FIFTEEN_MIN_IN_SECONDS;

    double integrated_value_x = 0;
    double integrated_value_y = 0;
    double integrated_value_z = 0;
    long lastDataTimestampForIntegration = 0;

    double g_value_to_remove = 0;

    int sample_acc_counter = 0;
    double total_acc_time = 0;
    double total_speed = 0;
    double maxSpeed = 0;

    long  speedCounter = 0;
    double sumSpeed = 0;

    double previousNormeAccX = 0;
    double previousNormeAccY = 0;
    double previousNormeAccZ = 0;

    public double xValues[] = new double[150];
    public double yValues[] = new double[150];
    public double zValues[] = new double[150];
    public double detaValues[] = new double[150];

    int counter =0;


    /*
     * Constructor used with a Context
     */
    public AcceleroHelper(Context _context) {
        // The Context is stored, so every startAnalysing call fetches the sensor manager and
        // accelerometer again from it.
        this.context = _context;
        mSensorManager = (SensorManager) _context.getSystemService(Context.SENSOR_SERVICE);
        mAccSensor = SensorsHelper.getSensorHelper().getAcceleroSensor(_context);
        recording = false;
        fftComputationService = new FFT(FFT_BUFFER_SIZE, 1000.0f / recording_period_ms);
    }

    /*
     * Constructor used with a TuningHelperFragment
     */
    public AcceleroHelper(Fragment _fragment) {
        // Leaves context null, so startAnalysing keeps the sensor manager and sensor obtained
        // here. The fragment must already be attached, because getActivity is dereferenced at
        // once.
        this.fragment = _fragment;
        this.activity = fragment.getActivity();
        mSensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        mAccSensor = SensorsHelper.getSensorHelper().getAcceleroSensor(this.activity);
        fftComputationService = new FFT(FFT_BUFFER_SIZE, 1000.0f / recording_period_ms);
    }

    /*
     * Start the sensor analyse by registering listener on mSensorManager
     */
    public void startAnalysing() {
        RoadSafetyMateLogger.logTofile("SERVICE", "         #4 DetectorState.startAnalysing()");
        counter = 0;
        // A run stopped before its buffer filled leaves its samples behind; the new run refills
        // from index 0.
        fftBufferIndex = 0;
        recording = true;

        // Only a helper built with a Context refreshes the sensor manager and sensor here.
        if (context != null) {
            mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
            mAccSensor = SensorsHelper.getSensorHelper().getAcceleroSensor(context);
        }

        mSensorManager.registerListener(this, mAccSensor, SensorManager.SENSOR_DELAY_FASTEST);
        recording = true;

        // If the run has not finished within 15 s, it stops and reports a failure with null
        // results and speed 0. Once recording is false, this does nothing. A previous run's
        // pending timeout is removed first, so it cannot stop this run.
        timeoutHandler.removeCallbacksAndMessages(null);
        timeoutHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (recording) {
                    RoadSafetyMateLogger.logTofile("erreur", "         #4 Timeout after on accelero DetectorState.startAnalysing()");
                    stopAnalysing();
                    sendAnalysisCompleted(null, null, null, true, 0);
                }
            }

        },  15000);
    }

    /*
     * Check if accelerometer sensor is available
     */
    public boolean isAcceleroAvailable() {
        return (mAccSensor != null);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Any exception while handling an event is logged and that event is dropped.
        try {
            if (event != null) {
                switch (event.sensor.getType()) {
                    case Sensor.TYPE_ACCELEROMETER:
                        accEventValues = event.values.clone();
                        // acceleroChecked latches true at the first reading with any non-zero
                        // axis; until then every event, all-zero or not, is ignored.
                        if ((!acceleroChecked) && (accEventValues != null) && (accEventValues[0]!=0.0f || accEventValues[1]!=0.0f ||accEventValues[2]!=0.0f)) {
                            acceleroChecked = true;
                        }

                        if (acceleroChecked) {
                            sensorEventTimestamp = event.timestamp;
                            // The reference pair is taken from the first accepted event, while
                            // myTimeReference is still 0. Later event times are mapped to
                            // wall-clock milliseconds relative to it.
                            if (myTimeReference == 0 || sensorTimeReference == 1) {
                                myTimeReference = System.currentTimeMillis();
                                sensorTimeReference = event.timestamp;
                            }
                            analyseAcceleroEvent(accEventValues, sensorEventTimestamp);
                        }
                        break;
                }
            }
        } catch(Exception e){
            RoadSafetyMateLogger.logTofile("erreur", "         #4 Un composant nécessaire n'est pas disponible sur cet appareil (pas assez récent)");
        }
    }

    /**
     * Throttles events and fills the buffers, doing nothing unless recording is true, so events
     * that arrive after stopAnalysing have no effect.
     */
    private void analyseAcceleroEvent(float[] accValues, long _sensorEventTimestamp) {

        if (recording) {
            long delta = _sensorEventTimestamp - storeDataTimestamp;

            // Timestamps are nanoseconds, so 1,000,000 × 5 = 5,000,000 ns is 5 ms. Because
            // storeDataTimestamp starts at 0, the first event after construction always passes.
            if (delta > (1000000 * recording_period_ms) ) {
                time_is_up = true;
                storeDataTimestamp = _sensorEventTimestamp;
            }

            if (recording && time_is_up) {
                time_is_up = false;

            // Example: an event 2,500,000 ns after the reference event gives 2.5, which rounds to
            // 3 ms added to myTimeReference.
            long timestampAsEpoch = myTimeReference + Math.round((_sensorEventTimestamp - sensorTimeReference) / 1E06);

                // Indexes 0 to 280 fill the buffers; the kept event that finds the index at 281 is
                // not stored but closes the window.
                if (fftBufferIndex < BUFFER_SIZE) {
                    if (fftBufferIndex == 0)
                        fftFirstTimestamp = _sensorEventTimestamp;

                    angleDeg +=18;
                    nxBuffer[fftBufferIndex] = accValues[0];
                    nyBuffer[fftBufferIndex] = accValues[1];
                    nzBuffer[fftBufferIndex] = accValues[2];
                    fftBufferIndex++;

                } else {
                        // Stopping first sets recording to false and unregisters, so the timeout
                        // and any later events do nothing while the result is computed.
                        stopAnalysing();
                        long interval = _sensorEventTimestamp - fftFirstTimestamp;
                        // The interval runs from the first stored sample to the triggering event,
                        // in milliseconds. For example, 1,601,700,000 ns gives 1601.7 ms / 281
                        // = 5.7 ms per sample.
                        fftSamplingPeriod = ((interval / 1000000f)) / BUFFER_SIZE;
                        fftBufferIndex = 0;
                        float fftSamplingPeriodInS=fftSamplingPeriod/1000.0f;
                        // For example, 5.7 ms per sample gives about 175.4 Hz. This rate sets the
                        // FFT frequency scale, and the period in seconds is the filter's time
                        // step.
                        float sampleRate=1000.0f/fftSamplingPeriod;

                        // Rebuilding the FFT with the measured rate makes its bands line up with
                        // real hertz instead of the nominal 200 Hz.
                        fftComputationService = new FFT(FFT_BUFFER_SIZE, sampleRate);

                        if (fftComputationService != null) {
                            float[] nxBufferFiltered = filterSignal(nxBuffer, fftSamplingPeriodInS);
                            float[] nyBufferFiltered = filterSignal(nyBuffer, fftSamplingPeriodInS);
                            float[] nzBufferFiltered = filterSignal(nzBuffer, fftSamplingPeriodInS);
                            FFTAnalysisResult resultNx = fftAnalyse(nxBufferFiltered, sampleRate);
                            FFTAnalysisResult resultNy = fftAnalyse(nyBufferFiltered, sampleRate);
                            FFTAnalysisResult resultNz = fftAnalyse(nzBufferFiltered, sampleRate);
                            // With a fragment, the chart gets the z-axis frequencies, raw and
                            // filtered samples and amplitudes. Listeners are told only while the
                            // fragment is added, not detached and not being removed, and otherwise
                            // neither happens. Without a fragment, listeners are always told.
                            if (fragment != null) {
                                if (isFragmentUIActive(fragment)) {
                                    ((TuningHelperFragment) fragment).setBarChartData(resultNz.getFrequencies(), nzBuffer, nzBufferFiltered, resultNz.getAmplitudes());
                                    sendAnalysisCompleted(resultNx, resultNy, resultNz, false, maxSpeed*3.6);

                                }
                            } else {
                                sendAnalysisCompleted(resultNx, resultNy, resultNz, false, maxSpeed*3.6);
                            }
                        }
                    }
                // These counts and epoch bounds update for each kept event, including the one that
                // closes the window.
                samples++;
                if (firstEpoch == 0)
                    firstEpoch = timestampAsEpoch;
                lastEpoch = timestampAsEpoch;
                }
        }

    }

    public boolean isFragmentUIActive(Fragment _fragment) {
        // True only when the fragment is added, not detached and not being removed.
        return !_fragment.isAdded() || _fragment.isDetached() || _fragment.isRemoving() ? false : true;
    }

    /**
     * Works in two stages: a discrete RC high-pass over all 281 samples with each output clamped
     * to ±2, then MyFilter built from the sample rate, 25 and 1. The input must hold at least
     * BUFFER_SIZE values.
     */
    public float[] filterSignal(float[] inputSignal, float _fftSamplingPeriodInS){

        float[] outputBuffer1 = new float[BUFFER_SIZE];
        float RC = 0.05f;
        float dt = _fftSamplingPeriodInS;
        // With RC 0.05 s and dt 0.005 s, alpha = 0.05 / 0.055 ≈ 0.909. A longer sampling period
        // lowers alpha, so less of the previous output carries over.
        float alpha = RC / (RC + dt);
        // The first output copies the first raw sample, so any constant offset it holds decays
        // over the following samples.
        outputBuffer1[0] = inputSignal[0];

        for(int i = 1; i < BUFFER_SIZE; i++) {
            // Each output is alpha times the previous output plus alpha times the change in input.
            // A steady input adds nothing, so a constant component such as gravity shrinks by a
            // factor of alpha per step.
            outputBuffer1[i] = alpha * outputBuffer1[i - 1] + alpha * (inputSignal[i] - inputSignal[i - 1]);
            if(outputBuffer1[i]>2)
                outputBuffer1[i]=2;
            if(outputBuffer1[i]<-2)
                outputBuffer1[i]=-2;
        }
        float sampleRate = 1/_fftSamplingPeriodInS;
        MyFilter filter = new MyFilter(sampleRate, 25, 1);

        return filter.compute(outputBuffer1);
    }

    /*
     * Builds and run the fft.
     * Return the max Amplitude and Peak frequency in a FFTAnalysisResult.
     */
    public FFTAnalysisResult fftAnalyse(final float[] inputSignal, final float _sampleRate) {
        // The shared fftComputationService transforms 256 samples starting at index 25 of the
        // filtered signal, and then the average amplitude of each 1 Hz band from 0 to 49 Hz is
        // read. The FFT for this window must therefore be built before the call.
        FFTAnalysisResult result = new FFTAnalysisResult(CUTOFF_FREQ);
        float frequencies[] = new float[BUFFER_SIZE];
        float fftAmplitudes[] = new float[BUFFER_SIZE];

        // apply fft to the signal
        fftComputationService.forward(inputSignal, BUFFER_OFFSET);
        // Create peak amplitude values
        float maxAmplitude = 0;
        float maxAmplitudeFreq = 0;
        // average the spectrum over linear bands
        fftComputationService.linAverages(2);
        float sumBeforeCutoffFreq = 0;
        float sumAfterCutoffFreq = 0;
        int bandWith =1;

        float meanValue = 0;
        int meanCounter = 0;

        for (int i = 0; i < BUFFER_SIZE; i++) {
            // Every one of the 281 entries holds its index as a frequency, even though amplitudes
            // from 50 on are zero.
            frequencies[i] = i * bandWith;
            // only keep frequencies below MAX_FREQUENCY
            if (i * bandWith < MAX_FREQUENCY) {
                // get average amplitude for each band
                fftAmplitudes[i] = fftComputationService.calcAvg(i * bandWith, i * bandWith + bandWith);

                if (i < CUTOFF_FREQ)
                    sumBeforeCutoffFreq += fftAmplitudes[i];
                else
                    sumAfterCutoffFreq += fftAmplitudes[i];

                meanValue += fftAmplitudes[i];
                meanCounter++;

                //Store the max value for peakHold
                if (fftAmplitudes[i] > maxAmplitude) {
                    // The strict greater-than keeps the lowest band on ties. If every amplitude is
                    // 0, the peak stays at band 0 with amplitude 0.
                    maxAmplitudeFreq = i;
                    maxAmplitude = fftAmplitudes[i];
                }
            } else
                fftAmplitudes[i] = 0; // zero pad remaining values
        }
        // The ratio is the high-band share of the total: low 3 and high 1 give 1 / (1 + 3) = 0.25.
        // If all amplitudes are 0, the float division gives NaN.
        result.setRatio(sumAfterCutoffFreq / (sumAfterCutoffFreq + sumBeforeCutoffFreq));
        result.setAmplitudes(fftAmplitudes);
        result.setFrequencies(frequencies);
        result.setPeakFrequency(maxAmplitudeFreq);
        result.setPeakAmplitude(maxAmplitude);
        // meanCounter is always 50 here, because BUFFER_SIZE exceeds MAX_FREQUENCY, so this is the
        // average over bands 0 to 49.
        result.setMeanValue(meanValue/meanCounter);

        return result;
    }

    /**
     * Also called by the timeout with three null results and failed set to true, so listeners must
     * handle null results when failed is set.
     */
    public  void sendAnalysisCompleted(FFTAnalysisResult _resultX, FFTAnalysisResult _resultY, FFTAnalysisResult _resultZ, boolean _failed, double _accSpeed) {
        for (acceleroAnalyserListener listener : listeners) {
            listener.onAcceleroAnalyseCompleted(_resultX, _resultY, _resultZ, _failed, _accSpeed);
        }
    }

    public  void sendSpeed(double _accSpeed) {
        for (acceleroAnalyserListener listener : listeners) {
            // Rounds to two decimals: 12.3456 becomes 1234.56, which rounds to 1235 and then gives
            // 12.35.
            listener.onAcceleroSpeedValue(Math.round(100*_accSpeed)/100.0);
        }
    }

    public interface acceleroAnalyserListener {
        public void onAcceleroAnalyseCompleted(FFTAnalysisResult _fftxAnalysisResult, FFTAnalysisResult _fftyAnalysisResult, FFTAnalysisResult _fftzAnalysisResult,  boolean _failed, double _accSpeed);
        public void onAcceleroSpeedValue(double _speed);
    }

    /**
     * Clearing recording makes analyseAcceleroEvent and any pending timeout do nothing, even for
     * events already queued.
     */
    public void stopAnalysing() {
        RoadSafetyMateLogger.logTofile("SERVICE", "         #4 DetectorState.stopAnalysing()");
        recording = false;
        mSensorManager.unregisterListener(this);
    }

    public void setOnAnalyseCompletedListener(acceleroAnalyserListener listener) {
        // Listeners are appended without a duplicate check and this class never removes them.
        listeners.add(listener);
    }

    /**
     * Field initializers run before either constructor body, so the handler always exists.
     * Handler() binds to the looper of the thread that creates the helper, and the timeout runs
     * there.
     */
    private final Handler timeoutHandler = new Handler();
}
