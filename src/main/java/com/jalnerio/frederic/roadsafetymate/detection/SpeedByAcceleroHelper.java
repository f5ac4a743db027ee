/*
 * Estimates a speed from the accelerometer alone. startAnalysing registers the helper at the
 * fastest sensor rate. After a one-time nonzero check, each event's reading is integrated per axis
 * over its time step. After 101 steps, the magnitude of the integrated vector minus the integral
 * of standard gravity is sent to every listener in km/h, and the window restarts. A 12-second
 * timeout posted at start stops the sensor and reports a failure if recording is still on.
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

import com.jalnerio.frederic.roadsafetymate.utils.RollingMean;
import com.jalnerio.frederic.roadsafetymate.utils.SensorsHelper;
import ddf.minim.analysis.FFT;

import java.util.ArrayList;

public class SpeedByAcceleroHelper implements SensorEventListener {
    ///////////
    // CONST //
    ///////////
    private static final float NANO2S=1f/1000000000f;
    public static final float EPSILON=1e-9f;
    //FFT
    public static final int FFT_BUFFER_SIZE=512;
    public static final int BUFFER_OFFSET=25;
    /**
     * 512 + 25 = 537 samples per axis buffer.
     */
    public static final int BUFFER_SIZE=FFT_BUFFER_SIZE+BUFFER_OFFSET;
    public final static int MAX_FREQUENCY=50;
    public static final float SENSOR_PLOT_REFRESH_MS = 1000f/8f; //=125ms
    public static final float CUTOFF_FREQ = 15f;
    public static final double G_GROUND = 9.80665;

    ////////////
    // ENUMS //
    ///////////
    public static final int AXIS_X = 1;
    public static final int AXIS_Y = 2;
    public static final int AXIS_Z = 3;

    //////////////////////
    // Algorithm consts //
    //////////////////////
    public static final int FIFTEEN_MIN_IN_SECONDS = 60*15;
    /**
     * Multiplying degrees by this gives radians.
     */
    public static final float PI_SUR_180 = (float) Math.PI / 180f;

    ///////////////////////
    // Communications... //
    ///////////////////////
    Fragment fragment=null;
    Activity activity=null;
    Context context=null;
    SensorManager mSensorManager;
    Sensor mAccSensor;
    /**
     * Filled only by setOnAnalyseCompletedListener, with no removal or duplicate check, so a
     * listener added twice is notified twice.
     */
    ArrayList<acceleroAnalyserListener> listeners=new ArrayList<acceleroAnalyserListener>();

    //////////
    // Data...
    //////////
    long gyroEventTimestamp;
    long lastGyroEventTimestamp;
    long sensorEventTimestamp;
    /**
     * Replaced by a clone on every accelerometer event, so later reuse of the event's own array
     * cannot change it.
     */
    private float[] accEventValues = new float[3];
    /**
     * Stays false until the first reading with any nonzero axis and is never reset, so only
     * leading all-zero readings are skipped.
     */
    boolean acceleroChecked = false;
    public int fftBufferIndex=0;
    public float[] nxBuffer = new float[BUFFER_SIZE];
    public float[] nyBuffer = new float[BUFFER_SIZE];
    public float[] nzBuffer = new float[BUFFER_SIZE];
    long fftFirstTimestamp=0;
    float fftSamplingPeriod=0;
    FFT fftComputationService = null;

    //////////////
    // Variables...
    //////////////
    int recording_period_ms = 5; //5ms ~ 200Hz
    int angleDeg=0;
    private long mode=0;
    private RollingMean mean = null;

    long stabEventTimestamp = 0;
    long storeDataTimestamp = 0;
    boolean recording=false;
    double previousAltitude=0;

    long samples=0;
    long firstEpoch=0;
    long lastEpoch=0;
    private final float[] deltaRotationVector = new float[4];
    int pitchState=1;
    double pitch=0;
    double roll=0;
    double yaw=0;
    float offset_roll=0f;
    float offset_pitch=0f;
    double minVerticalLoadFactor=100;
    double maxVerticalLoadFactor=-100;
    float startBattery=0;
    float endBattery=0;

    //Time Management for Accelerometer recording services
    // Store the initial offset between System.currentTimeMillis()
    // and the sensor EVENT time
    private long myTimeReference = 0;
    private long sensorTimeReference = 0;

    boolean time_is_up=true;
    // Store elapsed ms
    private long elapsedTime = 0;
    private long maxRecordingTimeInSeconds = FIFTEEN_MIN_IN_SECONDS;

    //Algorithm
    double integrated_value_x = 0;
    double integrated_value_y = 0;
    double integrated_value_z = 0;
    /**
     * Zero means the next event starts a new integration window instead of adding a step.
     */
    long lastDataTimestampForIntegration=0;
    double g_value_to_remove=0;
    long sample_acc_counter=0;
    double total_acc_time=0;
    long speedCounter = 0;

    //handle timeout error
    private Handler timeoutHandler = new Handler();
    /**
     * Runs 12000 ms after startAnalysing. If still recording, it stops the sensor and reports a
     * failure with null results and speed 0.
     */
    private Runnable updateTimeoutThread = new Runnable(){
        public void run(){
            if(recording){
                stopAnalysing();
                sendAnalysisCompleted(null,null,null,true, 0);
            }
        }
    };

    /**
     * The fragment must already be attached, since its activity supplies the sensor service and
     * the sensor lookup.
     */
    public SpeedByAcceleroHelper(Fragment _fragment) {
        this.fragment=_fragment;
        this.activity=fragment.getActivity();
        // Get the Object which manages all sensors
        mSensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        mAccSensor = SensorsHelper.getSensorHelper().getAcceleroSensor(activity);
    }

    public SpeedByAcceleroHelper(Context _context) {
        this.context=_context;
        // Get the Object which manages all sensors
        mSensorManager = (SensorManager) _context.getSystemService(Context.SENSOR_SERVICE);
        mAccSensor = SensorsHelper.getSensorHelper().getAcceleroSensor(_context);
    }

    /**
     * When this is false, mAccSensor is null and no readings can arrive.
     */
    public boolean isAcceleroAvailable(){
        return (mAccSensor!=null);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {}

    @Override
    public void onSensorChanged(SensorEvent event) {
        if(event!=null) {
            try {
                switch (event.sensor.getType()) {
                    //Accelerometer case
                    case Sensor.TYPE_ACCELEROMETER:
                        this.accEventValues = event.values.clone();
                        if (!acceleroChecked && accEventValues != null) {
                            // Make sure that the values are not zero
                            if (accEventValues[0] != 0 || accEventValues[1] != 0 || accEventValues[2] != 0)
                                acceleroChecked = true;
                        }
                        if (acceleroChecked) {
                            sensorEventTimestamp=event.timestamp;
                            // The wall-clock and sensor-clock pair is captured on the first
                            // accepted event, while myTimeReference is still 0.
                            if(myTimeReference==0 || sensorTimeReference==1){
                                myTimeReference = System.currentTimeMillis();
                                sensorTimeReference = event.timestamp;
                            }
                            analyseAcceleroEvent(accEventValues, sensorEventTimestamp);
                        }
                        break;
                    default:
                        break;
                }
            }catch(Exception e){
                //Nothing to do, we missed that piece of data...
            }
        }
    }

    private void analyseAcceleroEvent(float[] accValues, long _sensorEventTimestamp){
        // The first event of a window only stores its timestamp and clears the accumulators. Its
        // own reading is never integrated.
        if(lastDataTimestampForIntegration==0){
            this.lastDataTimestampForIntegration=_sensorEventTimestamp;
            integrated_value_x=0;
            integrated_value_y=0;
            integrated_value_z=0;
            g_value_to_remove=0;
            sample_acc_counter=0;
            total_acc_time=0;
        }else{
            //get delta t in seconds
            double delta_t_s=((_sensorEventTimestamp/1000.0-lastDataTimestampForIntegration/1000.0)/1000.0)/1000.0;
            this.lastDataTimestampForIntegration=_sensorEventTimestamp;
            //Integration according to acceleration values
            double normeAccX=accValues[0];
            double normeAccY=accValues[1];
            double normeAccZ=accValues[2];
            integrated_value_x+=normeAccX*delta_t_s;
            integrated_value_y+=normeAccY*delta_t_s;
            integrated_value_z+=normeAccZ*delta_t_s;
            // Accumulates the speed gravity alone would add over the same time. It is subtracted
            // from the magnitude, so a device at rest reading (0, 0, 9.80665) yields 0.
            g_value_to_remove+=G_GROUND*delta_t_s;
            total_acc_time+=delta_t_s;
            sample_acc_counter+=1;
            //after more than 100 samples: get the total speed modulus
            if(sample_acc_counter>100) {
                double speedTmp = Math.sqrt(integrated_value_x * integrated_value_x + integrated_value_y * integrated_value_y + integrated_value_z * integrated_value_z) - g_value_to_remove;
                //then reset the counters
                this.lastDataTimestampForIntegration = 0;
                sample_acc_counter = 0;
                //Send the global speed given by the accelerometer: avoid minus speed value...=> just abs
                sendSpeed(Math.abs(speedTmp) * 3.6);
                speedCounter++;
            }
        }
    }


    /**
     * True only while the fragment is added, not detached and not being removed.
     */
    public boolean isFragmentUIActive(Fragment fragment) {
        return fragment.isAdded() && !fragment.isDetached() && !fragment.isRemoving();
    }

    public void startAnalysing(){
        // Each call posts a new 12000 ms timeout, in place of one still pending from an earlier
        // start.
        timeoutHandler.removeCallbacks(updateTimeoutThread);
        timeoutHandler.postDelayed(updateTimeoutThread, 12000);

        // recording is set only after registration, and the timeout reads it to decide whether to
        // report a failure.
        mSensorManager.registerListener(this, mAccSensor, SensorManager.SENSOR_DELAY_FASTEST);
        recording=true;
    }

    /**
     * Within this class it is called only by the timeout, with _failed true and every result null.
     */
    public void sendAnalysisCompleted(FFTAnalysisResult _resultX, FFTAnalysisResult _resultY, FFTAnalysisResult _resultZ, boolean _failed, double _accSpeed){
        // Listeners are notified when all three results are non-null, or of a failure, which
        // carries none.
        if((_resultX!=null && _resultY!=null && _resultZ!=null) || _failed) {
            for (acceleroAnalyserListener l : listeners) {
                l.onAcceleroAnalyseCompleted(_resultX, _resultY, _resultZ, _failed, _accSpeed);
            }
        }
    }

    public void sendSpeed(double _accSpeed){
        for (acceleroAnalyserListener l : listeners) {
            // Rounds to two decimals: 12.345 becomes Math.round(1234.5) = 1235, then 12.35.
            l.onAcceleroSpeedValue(Math.round(100*_accSpeed)/100.0);
        }
    }

    /**
     * The pending timeout is not removed, but since it checks recording, it does nothing after
     * this. The integration state is kept as it is.
     */
    public void stopAnalysing(){
        mSensorManager.unregisterListener(this);
        recording=false;
    }



    /**
     * onAcceleroSpeedValue receives each windowed speed. onAcceleroAnalyseCompleted receives the
     * final outcome, including a timeout failure.
     */
    public interface acceleroAnalyserListener {
        public void onAcceleroAnalyseCompleted(FFTAnalysisResult _analysisResultX, FFTAnalysisResult _analysisResultY, FFTAnalysisResult _analysisResultZ, boolean _failed, double _accSpeed);
        public void onAcceleroSpeedValue(double _accSpeed);

    }

    /**
     * Listeners are notified in the order they were added.
     */
    public void setOnAnalyseCompletedListener(acceleroAnalyserListener l){
        listeners.add(l);
    }

}
