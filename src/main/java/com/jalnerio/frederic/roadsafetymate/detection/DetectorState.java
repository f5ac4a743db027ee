/*
 * Detects whether the phone is probably in a moving car and, if so, plays an alert and opens the
 * main activity. run() loops every two seconds. Each pass reads the state stored in
 * UserConfiguration and acts on a local copy of it. An AC charger plug-in, or two accelerometer
 * analyses in a row that show vibration, lead to a GPS speed check, and a rolling mean above 15
 * km/h launches the app. The accelerometer and GPS helpers call back through listener methods,
 * which change the state and set executeNextStateAction to tell the loop whether to run the next
 * step or keep waiting. The loop stops on breakRequested, on the three-minute cap, or when the
 * stored state is SERVICE_KILLED.
 */
package com.jalnerio.frederic.roadsafetymate.detection;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Handler;

import com.google.android.gms.maps.model.LatLng;
import com.jalnerio.frederic.roadsafetymate.activity.RoadSafetyMateActivity;
import com.jalnerio.frederic.roadsafetymate.business.UserConfiguration;
import com.jalnerio.frederic.roadsafetymate.business.webservice.SendEventTask;
import com.jalnerio.frederic.roadsafetymate.gps.GpsSpeedDetectionHelper;
import com.jalnerio.frederic.roadsafetymate.scheduler.NotificationHelper;
import com.jalnerio.frederic.roadsafetymate.scheduler.SoundPlayerHelper;
import com.jalnerio.frederic.roadsafetymate.utils.FirebaseHelper;
import com.jalnerio.frederic.roadsafetymate.utils.RoadSafetyMateLogger;
import com.jalnerio.frederic.roadsafetymate.utils.RollingMean;
import com.jalnerio.frederic.roadsafetymate.utils.SensorsHelper;

import java.util.Calendar;
import java.util.Random;

/**
 * Implements both listener interfaces, so one instance receives the accelerometer results and GPS
 * speed samples of the helpers it starts.
 */
public class DetectorState implements AcceleroHelper.acceleroAnalyserListener, GpsSpeedDetectionHelper.SpeedEventListener {
    public final static int DRIVING = 7;
    public final static int LAUNCH_SPEED_DETECTION = 5;
    public final static int SOUND_IN_A_CAR = 3;
    public final static int SOUND_MAY_BE_IN_A_CAR = 2;
    public final static int SOUND_NO_GPS_FUNCTION = 1;
    public final static int SOUND_OPEN_ACCELERO = 4;
    /**
     * 180000 ms, or three minutes, is the limit for one run() loop; reaching it also stops any GPS
     * detection still running.
     */
    public final static int TIME_INTERVAL_FOR_SPEED_DETECTION = 60 * 1000 * 3;

    

    public final static int SPEED_DETECTION=6;
    public final static int JOB_FINISHED=100;
    public final static int SERVICE_KILLED=200;
    /**
     * Per-axis amplitude multipliers; at 1 they leave the peak amplitude unchanged in both the
     * motion test and the gain.
     */
    public static final double COEF_AMPLITUDE_X = 1;
    public static final double COEF_AMPLITUDE_Y = 1;
    public static final double COEF_AMPLITUDE_Z = 1;
    SoundPlayerHelper soundHelper=null;
    public final static int ACCELERO_DETECTION_LOW_RATE = 1;
    public final static int NO_ACCELERO = 20;
    public final static int ACCELERO_DETECTION_HIGH_RATE = 2;
    public final static int LOCATION_DETECTION = 4;
    public final static int low_rate_duration_in_seconds = 300;
    public final static int high_rate_duration_in_seconds = 60;
    public final static int NOISE_DETECTION=3;
    /**
     * A GPS speed detection gets 60000 ms unless detectionByPureSpeed selects the 20000 ms
     * SHORT_TIMEOUT_SPEED_DETECTION.
     */
    public final static int TIMEOUT_SPEED_DETECTION=1000*60*1;
    /**
     * Between 00:00 and 06:59 an accelerometer analysis is skipped if the previous one started
     * less than 180000 ms ago.
     */
    public final static int TIME_INTERVAL_FOR_NIGHT_ACCELERO_DETECTION =60*1000*3;
    public final static int TIME_AT_LOW_SPEED_TO_SLEEP_APP=60* 1000 *3;
    public final static double STOP_SPEED_KMH=3;
    public final static double WALK_SPEED_KMH=5;
    public final static int SHORT_TIMEOUT_SPEED_DETECTION= 1000*20;
    /**
     * The rolling mean of five GPS speeds must be above this before the phone counts as being in a
     * moving car.
     */
    public final static double SPEED_CAR_MOVING_THRESHOLD_KMH =15;

    
    /**
     * Local copy of the state, which picks the action in run(); setState() writes it together with
     * the stored value that getState() reads.
     */
    int state=ACCELERO_DETECTION_LOW_RATE;
    /**
     * Gate for the action switch. It is false while an accelerometer analysis or GPS detection is
     * pending, so the loop only sleeps. setState() or checkSpeedDetectionTimeout() sets it back to
     * true to run the next step.
     */
    boolean executeNextStateAction=true;
    /**
     * Ends the run() loop after the current pass; the callbacks set it when detection fails or
     * succeeds.
     */
    boolean breakRequested=false;
    /**
     * Start of the current GPS detection, used both for its timeout and for the five-second wait
     * in onSpeedInfo().
     */
    long speedDetectionStartTime=0;
    boolean detectionByPureSpeed = false;
    boolean firstSpeedToBeConfirmed=false;
    boolean primary_detection=true;

    /**
     * Number of accelerometer analyses in a row that found motion; two of them trigger speed
     * detection, and then it goes back to 0.
     */
    int acceleroSucceededTests=0;
    AcceleroHelper accHelper=null;
    GpsSpeedDetectionHelper gpsHelper=null;
    RollingMean meanSpeed=null;
    private Handler handler=null;
    Fragment fragment=null;
    Context context=null;
    NotificationHelper notificationHelper =null;
    
    int lastSpeed = -1;
    /**
     * Compared in the completion callback to tell whether the analysis returned within 3000 ms.
     */
    long acceleroAnalysisStartTime=0;

    /**
     * Takes the application context of the fragment's activity, so the fragment must already be
     * attached to an activity.
     */
    public DetectorState(Fragment _fragment)
    {
        fragment = _fragment;
        context=fragment.getActivity().getApplicationContext();
        handler=new Handler();
    }

    /**
     * Creates the sound and notification helpers that run() and onSpeedInfo() use. new Handler()
     * binds to the calling thread's Looper, so this constructor needs a thread that has one.
     */
    public DetectorState(Context _context)
    {
        context=_context;
        handler=new Handler();
        soundHelper=SoundPlayerHelper.getInstance(context);
        notificationHelper=new NotificationHelper(context);
    }

    public void run() {
        // State machine looping during 3 minutes.
        breakRequested =false;
        boolean loop_timeout=false;
        long loop_start_time=System.currentTimeMillis();
        RoadSafetyMateLogger.logTofile("SERVICE","   #3 Entering DetectorState run()");
        notificationHelper.setNotification(NotificationHelper.NOTIFICATION_MODE_ACCELERO);
        // Each pass checks the time cap, then the stored state, runs at most one action and sleeps
        // two seconds, so changes made by the callbacks are acted on at the next pass.
        while (!breakRequested && !loop_timeout)
        {
            // check getState
            int currentState=getState();
            // Example: a loop started at t=0 reaches this cap on its first pass after t=180000 ms;
            // that pass skips the action and the loop exits after the sleep.
            if ((System.currentTimeMillis()-loop_start_time)>TIME_INTERVAL_FOR_SPEED_DETECTION)
            {
                // Timeout for the loop
                loop_timeout=true;
                breakRequested =true;
                executeNextStateAction=false;
                RoadSafetyMateLogger.logTofile("SERVICE","   #3 Timeout reached DetectorState.run()");
                // A speed detection still running stops its GPS here: its timeout check will not
                // run again.
                if (gpsHelper != null) {
                    unsubscribeGpsData();
                    gpsHelper = null;
                }
            }

            switch(currentState)
            {
                // Releases GPS and returns at once, which skips the standby notification set at
                // the normal exit.
                case SERVICE_KILLED : {
                    RoadSafetyMateLogger.logTofile("SERVICE","   #3 SERVICE_KILLED");
                    breakRequested = false;
                    if (gpsHelper != null) {
                        unsubscribeGpsData();
                        gpsHelper = null;
                    }
                    return;
                }
                default: {
                }
            }

            // Do the action
            if (executeNextStateAction) {
                switch (state) {
                    case LAUNCH_SPEED_DETECTION: {
                        RoadSafetyMateLogger.logTofile("SERVICE", "   #3 LAUNCH_SPEED_DETECTION");
                        notificationHelper.setNotification(NotificationHelper.NOTIFICATION_MODE_SPEED); // notification user
                        launchSpeedDetection();
                        break;
                    }
                    case ACCELERO_DETECTION_LOW_RATE: {
                        // A new AC plug-in can switch state to LAUNCH_SPEED_DETECTION. The
                        // accelerometer is then skipped, and because setState() reopened the gate,
                        // the next pass starts GPS directly.
                        launchChargerTest();
                        if (state!=LAUNCH_SPEED_DETECTION) {
                            lastSpeed=-1; // reset speed status
                            try {
                                launchAccelero();
                            } catch (Exception e)
                            {
                                setState(JOB_FINISHED);
                                breakRequested=true;
                            }
                        }
                        break;
                    }
                    case SPEED_DETECTION: {
                        RoadSafetyMateLogger.logTofile("SERVICE", "   #3 SPEED_DETECTION");
                        // Runs on every pass while GPS is active; it reopens the gate each time
                        // until its own timeout is reached.
                        checkSpeedDetectionTimeout();
                        break;
                    }
                    case JOB_FINISHED:
                    {
                        break;
                    }
                    default: {
                    }
                }
            }
            try {
                // Two-second polling period; an interrupt is only printed and the loop goes on.
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // Reached on a normal exit (break request or time cap): passes the last speed to the
        // notification and switches it to standby.
        notificationHelper.setLastSpeed(lastSpeed);
        notificationHelper.setNotification(NotificationHelper.NOTIFICATION_MODE_STANDBY);
    }


    /**
     * Uses the stored charger status as a small counter. 0 means unplugged. A first AC plug-in
     * stores 3 and starts speed detection, and the next check while still plugged stores 1 and
     * starts it once more. At 1 nothing happens until unplugging resets it to 0. Both ifs test the
     * value read at the start, so in one call 0 only moves to 3.
     */
    public void launchChargerTest() {
        boolean charging = SensorsHelper.isChargerPluggedWithAc(context);
        int lastChargingStatus = UserConfiguration.getUserConf().getLastChargerStatus();

        if (charging) {
            if (lastChargingStatus == 0) {
                UserConfiguration.getUserConf().setLastChargerStatus(3);
                setState(LAUNCH_SPEED_DETECTION);
            }

            if (lastChargingStatus == 3) {
                UserConfiguration.getUserConf().setLastChargerStatus(1);
                setState(LAUNCH_SPEED_DETECTION);
            }

        } else {
            UserConfiguration.getUserConf().setLastChargerStatus(0);
        }
    }


    public void launchAccelero(){

        // Closes the gate before deciding, so the loop waits for the accelerometer callback or for
        // the break.
        executeNextStateAction=false;
        long lastAcceleroAnalysisTime = UserConfiguration.getUserConf().getLastAcceleroAnalysisTime();
        Calendar cal = Calendar.getInstance();
        int hours = cal.get(Calendar.HOUR_OF_DAY);
        // Example: at 03:10 with the last analysis at 03:08, 120000 ms is below 180000 ms, so the
        // job ends without analysing.
        if ((hours>=0 && hours<=6) && (System.currentTimeMillis()-lastAcceleroAnalysisTime)<TIME_INTERVAL_FOR_NIGHT_ACCELERO_DETECTION)
        {
            setState(JOB_FINISHED);
            breakRequested=true;
        } else {
            launchAcceleroTest();
        }
    }


    /**
     * Starts one asynchronous accelerometer analysis whose result arrives in
     * onAcceleroAnalyseCompleted(), which calls this again after a first analysis with motion.
     */
    public void launchAcceleroTest()
    {
        accHelper= new AcceleroHelper(context);
        if (accHelper.isAcceleroAvailable()) {
            executeNextStateAction = false;
            accHelper.setOnAnalyseCompletedListener(this);
            // The stored time feeds the night check in launchAccelero(); the local time measures
            // this analysis for the activation delay.
            UserConfiguration.getUserConf().setLastAcceleroAnalysisTime(System.currentTimeMillis());
            acceleroAnalysisStartTime=System.currentTimeMillis();
            accHelper.startAnalysing();
        } else
        {
            setState(JOB_FINISHED);
            RoadSafetyMateLogger.logTofile("ERREUR","   #3 Un composant nécessaire n'est pas disponible sur cet appareil (pas assez récent)");
            breakRequested=true;
            return;
        }
    }

    @Override
    public void onAcceleroAnalyseCompleted(FFTAnalysisResult _resultX, FFTAnalysisResult _resultY, FFTAnalysisResult _resultZ, boolean _failed, double _speed) {
        // A missing axis result or a failed analysis ends the job.
        if (_resultX==null || _resultY==null || _resultZ ==null || _failed)
        {
            RoadSafetyMateLogger.logTofile("ERREUR","   #3 Accelero analysis error");
            setState(JOB_FINISHED);
            executeNextStateAction=false;
            breakRequested=true;
            return;
        } else {
            lastSpeed=-1; // reset speed status
            int minPeakFreq = UserConfiguration.getUserConf().getMinPeakFrequency();
            int minPeakAmp = UserConfiguration.getUserConf().getMinPeakAmplitude();
            float ratioFreq = UserConfiguration.getUserConf().getFrequencyRatio();
            long timeSinceLastAccelero = System.currentTimeMillis() - UserConfiguration.getUserConf().getLastSpeedAnalysisTime();
            // An axis counts as moving only if its peak frequency, scaled peak amplitude and ratio
            // are all strictly above the user's thresholds.
            boolean xAxisMove = (_resultX.getPeakFrequency() > minPeakFreq &&
                    _resultX.getPeakAmplitude()*COEF_AMPLITUDE_X > minPeakAmp &&
                    _resultX.getRatio() > ratioFreq);
            boolean yAxisMove = (_resultY.getPeakFrequency() > minPeakFreq &&
                    _resultY.getPeakAmplitude()*COEF_AMPLITUDE_Y > minPeakAmp &&
                    _resultY.getRatio() > ratioFreq);
            boolean zAxisMove = (_resultZ.getPeakFrequency() > minPeakFreq &&
                    _resultZ.getPeakAmplitude()*COEF_AMPLITUDE_Z > minPeakAmp &&
                    _resultZ.getRatio() > ratioFreq);

            double gainX = _resultX.getRatio()*_resultX.getPeakAmplitude()*COEF_AMPLITUDE_X;
            double gainY = _resultY.getRatio()*_resultY.getPeakAmplitude()*COEF_AMPLITUDE_Y;
            double gainZ = _resultZ.getRatio()*_resultZ.getPeakAmplitude()*COEF_AMPLITUDE_Z;
            // Example: ratio 2 and amplitude 3 on the strongest axis give gain 6 and maxGain 600,
            // which is above 500 and selects the 30 s delay.
            double maxGain=100*Math.max(gainX, Math.max(gainY, gainZ));

            // Shorter service activation delay on a short analysis or a high level of vibration
            if (((System.currentTimeMillis() - acceleroAnalysisStartTime)<3000) || (maxGain>500))
            {
                UserConfiguration.getUserConf().setServiceActivationDelay(30);
            }
            else
            {
                UserConfiguration.getUserConf().setServiceActivationDelay(60);
            }

            if (acceleroSucceededTests >=1)
            {
            }
            // With no moving axis the job ends; the gate is closed again after setState() reopened
            // it, so nothing more runs before the loop exits.
            if (xAxisMove==false && yAxisMove==false && zAxisMove==false)
            {
                setState(JOB_FINISHED); // iF NO MOTION THEN SHUT DOWN THE SERVICE
                executeNextStateAction=false;
                breakRequested=true;
            } else {
                String movingAxes ="";
                if (xAxisMove) movingAxes+="X";
                if (yAxisMove) movingAxes+="Y";
                if (zAxisMove) movingAxes+="Z";

                acceleroSucceededTests += 1;
                // Only the second analysis in a row with motion moves on; the first one just
                // starts another analysis.
                if (acceleroSucceededTests >=2) {
                    primary_detection=true;
                    // Cela veut dire qu'on a assez de mouvement pour aller voir si la vitesse dépasse ce qui est géré par la technique accelero
                    setState(LAUNCH_SPEED_DETECTION);
                    accHelper = null;
                    acceleroSucceededTests=0;
                } else {
                    accHelper=null;
                    launchAcceleroTest(); // chain the analysis until a common level of movement is detected or stop detection.
                }

            }
        }
    }



    @Override
    public void onAcceleroSpeedValue(double _accSpeed) {

    }

    /**
     * Starts GPS speed sampling only if Google Play services and GPS are both available; otherwise
     * it asks the loop to end without changing the state. When GPS starts, each sample reaches
     * onSpeedInfo(), and run() checks checkSpeedDetectionTimeout() while the state is
     * SPEED_DETECTION.
     */
    public void launchSpeedDetection() {
        executeNextStateAction = false;
        if (!GpsSpeedDetectionHelper.isGooglePlayEnabled(context)) {
            breakRequested = true;
            executeNextStateAction = false;
            RoadSafetyMateLogger.logTofile("ERREUR", "   #3 Les \"Googles Services\" ne sont pas à jour ou pas disponible");
        }
        else if (!GpsSpeedDetectionHelper.isGpsEnabled(context)) {
            // GPS not enabled, break
            breakRequested = true;
            executeNextStateAction = false;
            RoadSafetyMateLogger.logTofile("ERREUR", "   #3 Le GPS n'est pas disponible");
            breakRequested = true;
        } else {
            Random generator = new Random();
            // Helper id drawn from 1 to 100000.
            int randomId = generator.nextInt(100000)+1;
            // Averages the last five speeds, so onSpeedInfo() needs at least five samples before
            // it can decide.
            meanSpeed=new RollingMean(5);
            RoadSafetyMateLogger.logTofile("GPS", "   #3 Lancement du GPS");
            gpsHelper = new GpsSpeedDetectionHelper(context, randomId);
            gpsHelper.setOnSpeedEventListener(this);
            gpsHelper.start();
            firstSpeedToBeConfirmed=false;
            setState(SPEED_DETECTION);
            speedDetectionStartTime=System.currentTimeMillis();
        }
    }

    /**
     * Example: with the 60 s timeout, a detection started at t=0 keeps polling at t=58 s and stops
     * at the first pass after t=60 s, releasing GPS and setting the notification to standby.
     */
    public void checkSpeedDetectionTimeout() {
        executeNextStateAction=false;
        long speedTimeout=TIMEOUT_SPEED_DETECTION;
        if (detectionByPureSpeed) speedTimeout=SHORT_TIMEOUT_SPEED_DETECTION;
        if ((System.currentTimeMillis()-speedDetectionStartTime)>speedTimeout) {
            unsubscribeGpsData();
            gpsHelper = null;
            breakRequested=true;
            setState(JOB_FINISHED);
            executeNextStateAction=false;
            if (notificationHelper!=null) notificationHelper.setNotification(NotificationHelper.NOTIFICATION_MODE_STANDBY);
        }
        else
        {
            // Reopens the gate so the next pass checks again.
            executeNextStateAction=true;
        }
    }

    @Override
    public void onSpeedInfo(double _speed, Location _location, int _id) {
        // If the mean speed is high enough then sound alert and launch the app
        int currentState = UserConfiguration.getUserConf().getMoveDetectorState();
        // Example: samples of 10, 14, 18, 20 and 22 km/h fill the five slots with a mean of 16.8,
        // above 15, so a detection older than 5 s confirms the car.
        meanSpeed.add(_speed);

        // Early fixes within the first 5000 ms are ignored, and a stored JOB_FINISHED state keeps
        // later samples from triggering a second launch.
        long deltaTime = (System.currentTimeMillis() - speedDetectionStartTime);
        /** FIRST GPS CONFIRMED STATE **/
        if (meanSpeed.isBufferFull() && meanSpeed.getAverage()>SPEED_CAR_MOVING_THRESHOLD_KMH && currentState!=JOB_FINISHED  && deltaTime>5000) {
            // Stops GPS before alerting so no more samples arrive during the launch.
            breakRequested=true;
            executeNextStateAction=false;
            unsubscribeGpsData();
            gpsHelper=null;
            soundHelper.playSoundLoudly(SoundPlayerHelper.SOUND_IN_A_CAR);
            // Storing 1 while on AC keeps launchChargerTest() from starting speed detection again
            // until the charger is unplugged.
            if (SensorsHelper.isChargerPluggedWithAc(context))
            {
                UserConfiguration.getUserConf().setLastChargerStatus(1);
            } else
            {
                UserConfiguration.getUserConf().setLastChargerStatus(0);
            }
            // Any exception while sending the WAKEUP event is caught, so the app launch below
            // still happens.
            try {
                SendEventTask eventTask = new SendEventTask(context);
                eventTask.setEventData("WAKEUP", new LatLng(_location.getLatitude(), _location.getLongitude()), "");
                eventTask.execute("");
            } catch (Exception e) {
            }
            launchApp();
        }
    }

    /**
     * Records an automatic start, opens the main activity, marks the job finished and then blocks
     * the calling thread for one second.
     */
    public void launchApp() {
        FirebaseHelper.sendEventAppCyle(context,"START_TYPE","AUTO");
        UserConfiguration.getUserConf().setStartingStatus(2);
        Intent dialogIntent = new Intent(context, RoadSafetyMateActivity.class);
        // Android requires FLAG_ACTIVITY_NEW_TASK when startActivity() is called on a context that
        // is not an Activity.
        dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(dialogIntent);// will create an activity on top of opened ones with flag ...TASK
        setState(JOB_FINISHED);
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Detaches this listener and stops GPS updates. gpsHelper must not be null, which is why the
     * callers in run() check it and every caller sets it to null afterwards.
     */
    public void unsubscribeGpsData(){
        // unsubscribe GPS
        gpsHelper.removeOnSpeedEventListener(this);
        gpsHelper.unSubscribeGPS();
        long deltaTime = (System.currentTimeMillis() - speedDetectionStartTime) / 1000;
    }



    /**
     * Stores any value, listed or not, in both the field and UserConfiguration, and reopens the
     * gate. Callers that want the loop to stay idle close executeNextStateAction again after
     * calling this.
     */
    public void setState(int _state){
        switch(_state)
        {
            case SERVICE_KILLED: {
                break;
            }
            case SPEED_DETECTION: {
                break;
            }
            case JOB_FINISHED: {
                break;
            }

            case LAUNCH_SPEED_DETECTION:
            {
                break;
            }

            default: {
                String mes = "UNKNOWN STATE " + _state;
            }
        }
        state=_state;
        UserConfiguration.getUserConf().setMoveDetectorState(_state);
        executeNextStateAction=true;
    }

    /**
     * Returns the stored value, which is what run() checks for SERVICE_KILLED.
     */
    public int getState(){
        return UserConfiguration.getUserConf().getMoveDetectorState();
    }


}
