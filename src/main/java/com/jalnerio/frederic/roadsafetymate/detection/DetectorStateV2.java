/*
 * Decides whether the phone is in a moving car and, if so, opens the main activity. run() blocks
 * in a loop that wakes every 2 seconds and acts on the current state: a charger check and
 * accelerometer tests, then a GPS speed detection, until a break is requested or 3 minutes pass.
 * The accelerometer and GPS helpers report back through the listener callbacks, which change the
 * state through setState. setState writes the state both to a field and to UserConfiguration, and
 * the loop reads the persisted copy to notice SERVICE_KILLED. executeNextStateAction makes each
 * state's action run once, until a state change or the speed timeout check re-arms it.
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
import com.jalnerio.frederic.roadsafetymate.gps.ActivityRecognizerHelper;
import com.jalnerio.frederic.roadsafetymate.gps.GpsSpeedDetectionHelper;
import com.jalnerio.frederic.roadsafetymate.scheduler.NotificationHelper;
import com.jalnerio.frederic.roadsafetymate.scheduler.SoundPlayerHelper;
import com.jalnerio.frederic.roadsafetymate.utils.FirebaseHelper;
import com.jalnerio.frederic.roadsafetymate.utils.MathUtils;
import com.jalnerio.frederic.roadsafetymate.utils.RoadSafetyMateLogger;
import com.jalnerio.frederic.roadsafetymate.utils.RollingMean;
import com.jalnerio.frederic.roadsafetymate.utils.SensorsHelper;

import java.util.Calendar;
import java.util.Random;

public class DetectorStateV2 implements AcceleroHelper.acceleroAnalyserListener, GpsSpeedDetectionHelper.SpeedEventListener,
        GpsSpeedDetectionHelper.LocationEventListener {

    /**
     * State codes stored through setState in UserConfiguration; run() acts on
     * ACCELERO_DETECTION_LOW_RATE, LAUNCH_SPEED_DETECTION and SPEED_DETECTION, SERVICE_KILLED ends
     * run() at once, and the others leave the loop idle until it breaks or reaches its time cap.
     */
    public static final int JOB_FINISHED = 100;
    public static final int SERVICE_KILLED = 200;
    public static final int DRIVING          = 7;
    public static final int SPEED_DETECTION  = 6;
    public static final int LAUNCH_SPEED_DETECTION = 5;
    public static final int LOCATION_DETECTION = 4;
    public static final int NOISE_DETECTION = 3;
    public static final int ACCELERO_DETECTION_LOW_RATE = 1;
    public static final int ACCELERO_DETECTION_HIGH_RATE = 2;
    public static final int low_rate_duration_in_seconds = 300;
    public static final int high_rate_duration_in_seconds = 60;
    public static final int NO_ACCELERO = 20;


    /**
     * Base length of a speed detection, 10,000 ms; checkSpeedDetectionTimeout adds bonusTimeout
     * and bonusLocationTimeout to it, and it is also the cap on bonusTimeout, so without location
     * bonus the window is at most 20 s.
     */
    public static final int     TIMEOUT_SPEED_DETECTION = 1000*10;

    /**
     * Scale each axis's peak amplitude both in the movement threshold test and in the gain that
     * sets the service activation delay; at 1.0 they leave the values unchanged.
     */
    public static final double   COEF_AMPLITUDE_X = 1.0;
    public static final double   COEF_AMPLITUDE_Y = 1.0;
    public static final double   COEF_AMPLITUDE_Z = 1.0;

    /**
     * 180,000 ms (3 minutes); serves both as the minimum spacing between accelerometer analyses
     * from 0:00 to 6:59 and as the longest time run() keeps looping.
     */
    public static final int TIME_INTERVAL_FOR_NIGHT_ACCELERO_DETECTION = 1000*60*3;
    public static final int TIME_INTERVAL_FOR_SPEED_DETECTION          = 1000*60*3;
    public static final int TIME_AT_LOW_SPEED_TO_SLEEP_APP = 1000*60*3;

    /**
     * A speed detection succeeds once the rolling mean of at least two readings is above this
     * value in km/h.
     */
    public static final double SPEED_CAR_MOVING_THRESHOLD_KMH = 15;

    public static final int SOUND_NO_GPS_FUNCTION = 1;
    public static final int SOUND_MAY_BE_IN_A_CAR = 2;
    public static final int SOUND_IN_A_CAR = 3;
    public static final int SOUND_OPEN_ACCELERO = 4;

    /**
     * run() switches on this field, not on the persisted state that getState returns; it starts at
     * LAUNCH_SPEED_DETECTION, so unless setState is called first, the first pass starts a GPS
     * speed detection directly.
     */
    int state = LAUNCH_SPEED_DETECTION;
    /**
     * Set true by setState and by checkSpeedDetectionTimeout while the window is open, and false
     * by each action, so an action runs once per state change instead of on every 2-second pass.
     */
    boolean executeNextStateAction = true;

    /**
     * Ends run()'s loop after the current pass; set when detection finishes, fails or succeeds,
     * and by the 3-minute cap.
     */
    boolean breakRequested = false;
    /**
     * Start of the current GPS speed detection, used for the timeout and for the 1-second minimum
     * in onSpeedInfo.
     */
    long speedDetectionStartTime = 0;

    boolean detectionByPureSpeed = false;

    boolean    firstSpeedToBeConfirmed = false;

    boolean primary_detection = true;
    /**
     * Counts accelerometer tests that found movement; reaching 2 hands over to speed detection and
     * resets it to 0.
     */
    int acceleroSucceededTests = 0;

    AcceleroHelper accHelper = null;
    GpsSpeedDetectionHelper gpsHelper = null;
    /**
     * Created with 5 for each speed detection; onSpeedInfo needs it to hold at least two readings
     * before trusting its average.
     */
    RollingMean              meanSpeed = null;

    private Handler handler = null;

    Fragment  fragment = null;
    Context   context = null;

    SoundPlayerHelper soundHelper = null;
    NotificationHelper notificationHelper = null;


    int lastSpeed = -1;

    /**
     * True means no GPS problem was seen; only launchSpeedDetection sets it false, and nothing
     * here sets it back to true afterwards.
     */
    boolean noGpsError = true;

    /**
     * Reset by each launchAcceleroTest, so onAcceleroAnalyseCompleted measures the duration of the
     * latest test only, not of both.
     */
    long acceleroAnalysisStartTime = 0;

    /**
     * Extra speed detection time in ms: 3000 per reading above 10 km/h, capped at
     * TIMEOUT_SPEED_DETECTION; e.g. four such readings give 3000, 6000, 9000, then 12000 clipped
     * to 10000.
     */
    long bonusTimeout = 0;
    /**
     * Extra speed detection time in ms from location steps, 1000 per qualifying step in
     * onLocationInfo.
     */
    long bonusLocationTimeout = 0;

    // For location detection
    Location lastLocation =null;
    /**
     * Time of the previous location, paired with lastLocation to derive a speed between two fixes.
     */
    long     lastLocationTime = 0;


    /**
     * This constructor leaves notificationHelper and soundHelper null, so run() and a successful
     * speed detection need the Context constructor.
     */
    public DetectorStateV2(Fragment _fragment)
    {
        fragment = _fragment;
        context = fragment.getActivity().getApplicationContext();
        handler = new Handler();
    }

    public DetectorStateV2(Context _context)
    {
        context = _context;

        handler = new Handler();

        soundHelper = SoundPlayerHelper.getInstance(context);
        notificationHelper = new NotificationHelper(context);
        noGpsError = true;

    }

    /**
     * Blocks the calling thread, sleeping 2 s between passes, until breakRequested is set or 3
     * minutes pass; the final notification update only happens on these normal exits.
     */
    public void run()
    {

        boolean loop_timeout = false;
        // Cleared on entry so a previous run's break does not end this one at once.
        breakRequested = false;

        long    loop_start_time = System.currentTimeMillis();

        // Auto launch after 1 min in case of auto detection
        UserConfiguration.getUserConf().setServiceActivationDelay(60);

        RoadSafetyMateLogger.logTofile("DETECTOR", "Level 2, run()");

        // Shows the accelerometer notification; launchSpeedDetection switches it to speed mode,
        // and the end of run() or a timeout returns it to standby.
        notificationHelper.setNotification(NotificationHelper.NOTIFICATION_MODE_ACCELERO);


        while (breakRequested == false && loop_timeout == false)
        {
            // Reads the persisted state, so a SERVICE_KILLED written through setState is caught on
            // the next pass even though the switch below uses the field.
            int currentState = getState();

            boolean serviceKilled = false;

            long timeInloop = System.currentTimeMillis()-loop_start_time;


            // The cap works by setting breakRequested, so the current pass still finishes and
            // sleeps before the loop exits.
            if (timeInloop>TIME_INTERVAL_FOR_NIGHT_ACCELERO_DETECTION)
            {
                breakRequested = true;
                executeNextStateAction = false;
                // A speed detection still running stops its GPS here: its timeout check will not
                // run again.
                if (gpsHelper != null)
                {
                    unsubscribeGpsData();
                    gpsHelper = null;
                }
            }

            // Returns without the final notification update, so the notification stays in the last
            // mode set.
            if (currentState == SERVICE_KILLED)
            {
                serviceKilled = true;
                RoadSafetyMateLogger.logTofile("SERVICE", "   #3 SERVICE_KILLED");
                breakRequested = false;
                if (gpsHelper != null)
                {
                    unsubscribeGpsData();
                    gpsHelper = null;
                }
                return ;
            }


            // At most one state's action per pass, and only when re-armed; otherwise the pass just
            // sleeps while the callbacks do the work.
            if(executeNextStateAction && serviceKilled == false )

                switch (state)
                {
                    case LOCATION_DETECTION:
                    {
                    } break;

                    /**
                     * Test de l'état du chargeur.
                     * Si le téléphone vient d'être branché, on passe à la détection de vitesse
                     * SINON : On lance l'analyse de l'accéléromètre
                     */
                    case ACCELERO_DETECTION_LOW_RATE:
                    {

                        // May switch the state to LAUNCH_SPEED_DETECTION after a plug-in; the
                        // check below then skips the accelerometer, and because setState re-arms
                        // the action, the next pass starts speed detection.
                        this.launchChargerTest();


                        if(state != LAUNCH_SPEED_DETECTION)
                        {

                            lastSpeed = -1;

                            try
                            {
                                // An exception while starting the analysis finishes the job
                                // instead of leaving the loop waiting for a callback that may not
                                // come.
                                this.launchAccelero();
                            } catch (Exception e)
                            {
                                setState(JOB_FINISHED);
                                breakRequested = true;
                            }

                        }

                    } break;

                    case LAUNCH_SPEED_DETECTION :
                    {
                        notificationHelper.setNotification(NotificationHelper.NOTIFICATION_MODE_SPEED);
                        this.launchSpeedDetection();
                    } break;
                    // Re-armed by checkSpeedDetectionTimeout on every pass until the timeout, so
                    // this check repeats every 2 s while onSpeedInfo decides success.
                    case SPEED_DETECTION : this.checkSpeedDetectionTimeout(); break;
                    case JOB_FINISHED:
                    {

                    } break;


                    default:
                    {
                    }
                }

            try {
                // Fixed 2-second pace; with the 10-second base timeout the window is checked about
                // five times before any bonus.
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        notificationHelper.setLastSpeed(lastSpeed);

        if (noGpsError == true)
        {
            notificationHelper.setNotification(NotificationHelper.NOTIFICATION_MODE_STANDBY); // Clear notification
        }


        RoadSafetyMateLogger.logTofile("DETECTOR", "Level 2, end of run()");

    }



    /**
     * Uses the stored charger status as a small cycle: 0 is written without AC power, 3 after the
     * first call with AC, 1 after the second. E.g. status 0 and charging: set to 3 and speed
     * detection; next call, 3 becomes 1 and speed detection again; once it is 1, nothing changes
     * and the accelerometer path runs. lastChargingStatus is read once, so only one branch acts
     * per call.
     */
    public void launchChargerTest()
    {
        boolean charging =SensorsHelper.isChargerPluggedWithAc(context);

        int     lastChargingStatus = UserConfiguration.getUserConf().getLastChargerStatus();

        if (charging)
        {
            if (lastChargingStatus == 0)
            {
                // On vient de le brancher
                UserConfiguration.getUserConf().setLastChargerStatus(3);
                setState(LAUNCH_SPEED_DETECTION);
            }
            if (lastChargingStatus == 3)
            {
                // On continue de vérifier
                UserConfiguration.getUserConf().setLastChargerStatus(1);
                setState(LAUNCH_SPEED_DETECTION);
            }
        } else {
            // Any call without AC power resets the cycle, so the next plug-in triggers speed
            // detection again.
            UserConfiguration.getUserConf().setLastChargerStatus(0);
        }
    }

    /**
     * Skips a new analysis between 0:00 and 6:59 when the last one started less than 3 minutes
     * ago, ending the run; otherwise it starts a test. E.g. at 2:10 with the last analysis at
     * 2:08, the job finishes.
     */
    public void launchAccelero()
    {
        executeNextStateAction = false;

        long    lastAcceleroAnalysisTime = UserConfiguration.getUserConf().getLastAcceleroAnalysisTime();


        Calendar c = Calendar.getInstance();
        int hour = c.get(Calendar.HOUR_OF_DAY);

        // La nuit, pas de nouvelle analyse si la précédente est trop récente
        if ((hour>=0 && hour<=6) && System.currentTimeMillis() - lastAcceleroAnalysisTime < TIME_INTERVAL_FOR_NIGHT_ACCELERO_DETECTION )
        {
            setState(JOB_FINISHED);
            breakRequested = true;

        } else
        {
            launchAcceleroTest();
        }

    }


    /**
     * Lance ou poursuit les test d'accéleromètre
     */
    public void launchAcceleroTest()
    {

        // A new helper is created for each test; its result arrives later through
        // onAcceleroAnalyseCompleted.
        accHelper = new AcceleroHelper(context);

        if (accHelper.isAcceleroAvailable())
        {

            executeNextStateAction = false;
            accHelper.setOnAnalyseCompletedListener(this);
            // Stored before starting, so the night check in launchAccelero measures from the start
            // of the latest test.
            UserConfiguration.getUserConf().setLastAcceleroAnalysisTime(System.currentTimeMillis());
            acceleroAnalysisStartTime = System.currentTimeMillis();
            accHelper.startAnalysing();
        } else
        {
            setState(JOB_FINISHED);
            RoadSafetyMateLogger.logTofile("ERREUR", "   #3 Un composant nécessaire n'est pas disponible sur cet appareil (pas assez récent)");
            breakRequested = true;

        }

    }

    /**
     * On reçoit les résultats de l'analyse de l'accéléromètre
     * Gestion des 2 essais à l'accéléromètre
     * Si un axe a bougé, on relance l'accéléromètre une seconde fois avant de passer à la détection de vitesse
     * @param _resultX
     * @param _resultY
     * @param _resultZ
     * @param _failed
     * @param _speed
     */
    @Override
    public void onAcceleroAnalyseCompleted(FFTAnalysisResult _resultX, FFTAnalysisResult _resultY, FFTAnalysisResult _resultZ, boolean _failed, double _speed)
    {

        // Missing axis results or a failed analysis end the job, rather than leaving the loop idle
        // until the 3-minute cap.
        if (_resultX==null || _resultY==null || _resultZ==null || _failed == true)
        {
            RoadSafetyMateLogger.logTofile("ERREUR", "   #3 Accelero analysis error");
            setState(JOB_FINISHED);
            // setState re-arms the action, so it is cleared again here before the loop exits
            // through breakRequested.
            executeNextStateAction =false;
            breakRequested = true;
        } else {

            this.lastSpeed = -1;


            int        neededFrequency = UserConfiguration.getUserConf().getMinPeakFrequency();
            int         neededAmplitude = UserConfiguration.getUserConf().getMinPeakAmplitude();
            float       neededRatio = UserConfiguration.getUserConf().getFrequencyRatio();
            long        lastSpeedTime = UserConfiguration.getUserConf().getLastSpeedAnalysisTime();

            // Vecteur X
            boolean xAxisMove = false;
            // An axis counts as moving only when all three strict tests pass: peak frequency above
            // the configured minimum, scaled peak amplitude above its minimum and ratio above the
            // configured ratio; a value equal to a threshold fails.
            if (_resultX.getPeakFrequency() > neededFrequency
                    && ((_resultX.getPeakAmplitude()*COEF_AMPLITUDE_X) > neededAmplitude)
                    && (_resultX.getRatio()>neededRatio))
            {
                xAxisMove = true;
            }

            // Vecteur Y
            boolean yAxisMove = false;
            if (_resultY.getPeakFrequency() > neededFrequency
                    && ((_resultY.getPeakAmplitude()*COEF_AMPLITUDE_Y) > neededAmplitude)
                    && (_resultY.getRatio()>neededRatio))
            {
                yAxisMove = true;
            }


            // Vecteur z
            boolean zAxisMove = false;
            if (_resultZ.getPeakFrequency() > neededFrequency
                    && ((_resultZ.getPeakAmplitude()*COEF_AMPLITUDE_Z) > neededAmplitude)
                    && (_resultZ.getRatio()>neededRatio))
            {
                zAxisMove = true;
            }


            // Gain mixes ratio and amplitude, and maxGain is 100 times the largest. E.g. ratio 2
            // and amplitude 3 on one axis give gain 6 and maxGain 600, which is above 500, so the
            // delay drops to 30.
            double gainX = (_resultX.getRatio()*_resultX.getPeakAmplitude()*COEF_AMPLITUDE_X);
            double gainY = (_resultY.getRatio()*_resultY.getPeakAmplitude()*COEF_AMPLITUDE_Y);
            double gainZ = (_resultZ.getRatio()*_resultZ.getPeakAmplitude()*COEF_AMPLITUDE_Z);

            double maxGain = 100*Math.max(gainX, Math.max(gainY,gainZ));

            long   durationOfAnalysis = System.currentTimeMillis()-acceleroAnalysisStartTime;

            // A test that ended in under 3000 ms also selects the 30 delay, whatever the gain; the
            // delay is set even when no axis moved.
            if (durationOfAnalysis<3000 || maxGain>500)
            {
                // If the phone is moved it seems to be a driver
                // Then an earlier activation if needed if occur
                UserConfiguration.getUserConf().setServiceActivationDelay(30);
            }
            else
            {
                // This low level seems to be no vibration and maybe no movement
                // The service will wait more before autolaunch
                UserConfiguration.getUserConf().setServiceActivationDelay(60);
            }



            if (acceleroSucceededTests >= 1)
            {

            }

            // On a un des 3 axes qui bouge, donc on a bougé
            if (xAxisMove || yAxisMove || zAxisMove)
            {
                String movingAxes = "";
                if (xAxisMove)
                {
                    movingAxes+="X";
                }
                if (yAxisMove)
                {
                    movingAxes+="Y";
                }
                if(zAxisMove)
                {
                    movingAxes+="Z";
                }

                // On compte le nombre de test réussi
                acceleroSucceededTests++;
                // Two tests with movement are needed: the first only starts another test, and the
                // second hands over to speed detection and resets the counter.
                if (acceleroSucceededTests>=2)
                {
                    primary_detection = true;
                    setState(LAUNCH_SPEED_DETECTION);
                    accHelper = null;
                    acceleroSucceededTests = 0;
                } else
                {

                    // On refait un test
                    accHelper = null;
                    // Starts the second test directly from the callback; executeNextStateAction
                    // stays false, so run() does nothing until this test reports.
                    launchAcceleroTest();
                }
            } else
            {
                // On est pas bougé du tout donc on peut mettre en repos
                setState(JOB_FINISHED);
                executeNextStateAction = false;
                breakRequested = true;
            }
        }
    }

    /**
     * Required by the listener interface; speed values from the accelerometer are not used here.
     */
    @Override
    public void onAcceleroSpeedValue(double _accSpeed)
    {

    }


    /**
     * Checks Google Play services and GPS, ending the run if either is missing, then starts a
     * GpsSpeedDetectionHelper whose callbacks feed onLocationInfo and onSpeedInfo, and moves to
     * SPEED_DETECTION with a new start time and rolling mean.
     */
    public void launchSpeedDetection()
    {

        executeNextStateAction = false;

        RoadSafetyMateLogger.logTofile("DETECTOR", "Level 2, launchSpeedDetection()");

        /********Vérification de la disponibilité des fonctions ************/
        // Disponibilité de google play service
        boolean isGooglePlayEnabled= GpsSpeedDetectionHelper.isGooglePlayEnabled(context);

        if (isGooglePlayEnabled == false)
        {
            breakRequested = true;
            executeNextStateAction = false;
            RoadSafetyMateLogger.logTofile("ERREUR", "   #3 Les \"Googles Services\" ne sont pas à jour ou pas disponible");

        } else {


            // Test de présence du GPS => On a réelement besoin du gps pour faire la detection sinon c'est ignoré
            boolean isGPSEnabled = GpsSpeedDetectionHelper.isGpsEnabled(context);

            if (isGPSEnabled == false)
            {
                breakRequested = true;
                executeNextStateAction = false;
                // A local helper shows notification 3; the field notificationHelper is not used here.
                // The error flag keeps run() from clearing the warning at its end.
                noGpsError = false;
                NotificationHelper nh = new NotificationHelper(context);
                nh.setNotification(NotificationHelper.NOTIFICATION_MODE_NO_GPS);
                RoadSafetyMateLogger.logTofile("ERREUR", "   #3 Le GPS n'est pas disponible");
                breakRequested = true;
            } else {

                    // Random id from 1 to 100000 handed to the helper; the callbacks receive it as
                    // _id, which this class does not check.
                    int id = new Random().nextInt(100000) + 1;

                    meanSpeed = new RollingMean(5);

                    gpsHelper = new GpsSpeedDetectionHelper(context, id);
                    gpsHelper.setOnSpeedEventListener(this);
                    gpsHelper.setLocationEventListener(this);
                    gpsHelper.start();

                    firstSpeedToBeConfirmed = false;
                    setState(SPEED_DETECTION);

                    // Set after start(); readings within the first 1000 ms from here cannot
                    // succeed because of the wait check in onSpeedInfo.
                    speedDetectionStartTime = System.currentTimeMillis();
            }
        }
    }

    /**
     * Ends the detection once the elapsed time exceeds 10 s plus both bonuses. E.g. two readings
     * above 10 km/h (bonusTimeout 6000) and no location bonus give a threshold of 16000 ms, so the
     * timeout fires on the first 2-second pass after 16 s.
     */
    public void checkSpeedDetectionTimeout()
    {

        executeNextStateAction = false;

        long threshold = TIMEOUT_SPEED_DETECTION + bonusTimeout + bonusLocationTimeout;

        if( (System.currentTimeMillis() - speedDetectionStartTime) > (threshold) )
        {
            // TIMEOUT
            unsubscribeGpsData();
            gpsHelper = null;
            breakRequested = true;
            setState(JOB_FINISHED);
            executeNextStateAction = false;
            RoadSafetyMateLogger.logTofile("GPS", "Speedtime out " + threshold + " ms");
            if (notificationHelper != null)
                notificationHelper.setNotification(NotificationHelper.NOTIFICATION_MODE_STANDBY); // Clear notification
        } else {

            executeNextStateAction = true;
        }
    }

    /**
     * This callaback is called when a location is got
     *
     * @param _location
     * @param _id
     */
    @Override
    public void onLocationInfo(Location _location, int _id)
    {

        RoadSafetyMateLogger.logTofile("DETECTOR", "Location info "+_location);

        // The first location only stores a reference point; later ones derive a speed from
        // distance and time since the previous call. E.g. 300 m in 20000 ms: 300/20000 = 0.015,
        // times 1000 = 15 m/s, times 3.6 = 54 km/h, and as the step exceeds 200 m the window grows
        // by 1000 ms.
        if (lastLocation != null)
        {
            long dt = System.currentTimeMillis()-lastLocationTime;
            lastLocationTime = System.currentTimeMillis();
            LatLng newPosition = new LatLng(_location.getLatitude(), _location.getLongitude());
            LatLng lastPosition = new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude());
            double distanceInMeters = MathUtils.distanceKm(newPosition, lastPosition)*1000.0;
            // dt est en ms : conversion en km/h
            double speed = (distanceInMeters/dt)*1000.0*3.6;
            // Both limits are strict; the division is in double, so a zero dt gives Infinity or
            // NaN instead of an exception, and NaN fails the test.
            if (speed > 3.0 && distanceInMeters > 200)
            {
                bonusLocationTimeout+=1000;
                RoadSafetyMateLogger.logTofile("DETECTOR", "Speed by location "+ speed +" distance "+distanceInMeters+ " bonus = "+bonusLocationTimeout);

            } else {
                RoadSafetyMateLogger.logTofile("DETECTOR", "Speed by location "+ speed +" distance "+distanceInMeters);
            }
            lastLocation = _location;
        } else {

            lastLocation = _location;
            lastLocationTime = System.currentTimeMillis();


        }
    }

    /**
     * Réception de la vitesse
     * @param _speed
     */
    @Override
    public void onSpeedInfo(double _speed, Location _location, int _id)
    {
        // Read first so that a detection already marked JOB_FINISHED, e.g. by a timeout, cannot
        // open the app from a late reading.
        int     moveDetectorState = UserConfiguration.getUserConf().getMoveDetectorState();

        // Any speed reading cancels the location bonus, so location steps only extend the window
        // while speed readings are absent.
        bonusLocationTimeout = 0;

        meanSpeed.add(_speed);

        long wait = System.currentTimeMillis() - speedDetectionStartTime;

        if (_speed>10)
        {
            bonusTimeout+=3000;
            if (bonusTimeout > TIMEOUT_SPEED_DETECTION)
            {
                bonusTimeout = TIMEOUT_SPEED_DETECTION;
            }
        }

        RoadSafetyMateLogger.logTofile("DETECTOR", "Speed="+_speed+" km/h and Mean Speed="+meanSpeed.getAverage() +" km/h THRESHOLD "+ SPEED_CAR_MOVING_THRESHOLD_KMH);

        // Success needs at least two readings in the mean, a mean above 15 km/h, the persisted
        // state not JOB_FINISHED and more than 1 s since the start.
        if (meanSpeed.size>=2 && meanSpeed.getAverage()>SPEED_CAR_MOVING_THRESHOLD_KMH && moveDetectorState!= JOB_FINISHED && wait>1000)
        {
            breakRequested = true;
            executeNextStateAction = false;
            unsubscribeGpsData();
            gpsHelper = null;

            soundHelper.playSoundLoudly(SoundPlayerHelper.SOUND_IN_A_CAR);

            // Records the charger status as already handled (1) when on AC, so launchChargerTest
            // does not start another speed detection for the same plug-in; 0 otherwise.
            if (SensorsHelper.isChargerPluggedWithAc(context))
            {
                UserConfiguration.getUserConf().setLastChargerStatus(1);
            } else{
                UserConfiguration.getUserConf().setLastChargerStatus(0);
            }

            // Any exception from building or sending the event, including one from a null
            // _location, is ignored so launchApp still runs.
            try
            {
                // On envoie un évènement WAKE_UP au serveur car la détection est réussie
                SendEventTask sendTask = new SendEventTask(context);
                sendTask.setEventData("WAKEUP",new LatLng(_location.getLatitude(), _location.getLongitude()),"");
                sendTask.execute("");

            } catch (Exception e)
            {
                // On ignore l'erreur
            }

            launchApp();

        }
    }

    /**
     * Cancels the alarm, records an automatic start, opens RoadSafetyMateActivity and sets
     * JOB_FINISHED; the new-task flag is needed because the context need not be an Activity.
     */
    public void launchApp()
    {
        ActivityRecognizerHelper.killAlarm(context);

        RoadSafetyMateLogger.logTofile("service", ">>> Lancement automatique");

        FirebaseHelper.sendEventAppCyle(context, "START_TYPE", "AUTO");
        UserConfiguration.getUserConf().setStartingStatus(2);

        Intent dialogIntent = new Intent(context, RoadSafetyMateActivity.class);
        dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(dialogIntent);

        setState(JOB_FINISHED);

        // Holds the calling thread 1 s after the launch before control returns.
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Needs a non-null gpsHelper, which run() checks before calling; it removes the speed listener
     * and stops GPS, and callers then drop the helper.
     */
    public void unsubscribeGpsData() {
        gpsHelper.removeOnSpeedEventListener(this);
        gpsHelper.unSubscribeGPS();
        long wait = System.currentTimeMillis() - speedDetectionStartTime;

    }

    /**
     * Writes the state to the field, which the switch in run() uses, and to UserConfiguration,
     * which getState and onSpeedInfo read, then re-arms executeNextStateAction so the next pass
     * acts on it.
     */
    public void setState(int _state)
    {

        state = _state;
        String strState="";

        switch (_state)
        {
            case JOB_FINISHED : break;
            case SPEED_DETECTION : break;
            case LAUNCH_SPEED_DETECTION : break;
            case SERVICE_KILLED : break;

            default: strState = "UNKNOWN STATE "+_state;

        }
        UserConfiguration.getUserConf().setMoveDetectorState(_state);
        executeNextStateAction = true;
    }

    /**
     * Reads from UserConfiguration rather than the field state.
     */
    public int getState()
    {
        return UserConfiguration.getUserConf().getMoveDetectorState();
    }


}
