/*
 * Receives activity-recognition results from an intent and decides whether to start a speed check.
 * If recognition is enabled and no check already holds the speed-recognition flag, it looks for an
 * in-vehicle activity whose confidence meets a threshold set by the user's sensitivity. A match
 * sets that flag in the shared UserConfiguration and calls checkSpeed, which runs DetectorStateV2
 * once when the recognizer job and the stored detector state both report completion. Each pass
 * first reloads the configuration, and at most once per three minutes refreshes the standby
 * notification.
 */
package com.jalnerio.frederic.roadsafetymate.scheduler;

import android.app.IntentService;
import android.content.Intent;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.jalnerio.frederic.roadsafetymate.business.UserConfiguration;
import com.jalnerio.frederic.roadsafetymate.detection.DetectorStateV2;
import com.jalnerio.frederic.roadsafetymate.gps.ActivityRecognizerHelper;
import com.jalnerio.frederic.roadsafetymate.utils.RoadSafetyMateLogger;

import java.util.List;

public class ActivityRecognizedService extends IntentService {

    public static final long VALUE_60_SECONDS = 60 * 1000;

    /**
     * Three minutes in milliseconds (180000), the minimum gap between two info logs and
     * standby-notification refreshes.
     */
    public static final long VALUE_3_MIN = 1000 * 60 * 3;

    public ActivityRecognizedService() {
        super("ActivityRecognizedService");
    }

    public ActivityRecognizedService(String name) {
        super(name);
    }


    public static final String PARAM_1 = "PARAM_1";

    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents that carry no recognition result are ignored, so nothing below runs and no flag
        // changes.
        if (ActivityRecognitionResult.hasResult(intent)) {
            ActivityRecognitionResult result = ActivityRecognitionResult.extractResult(intent);
            handleDetectedActivities(result.getProbableActivities());
        }
    }


    private void handleDetectedActivities(List<DetectedActivity> probableActivities) {

        // Reload the shared configuration from this service's context before any flag is read,
        // since the same singleton is also written by the receivers and by checkSpeed.
        UserConfiguration.getUserConf().initializeUserConf(this);

        boolean level_mode = UserConfiguration.getUserConf().isRecognitionEnabled();
        boolean isUnderLevel1 = UserConfiguration.getUserConf().isUnderSpeedProcessRecognition();
        boolean printInfo = false;

        // Example: last info time 1,000,000 and now 1,200,000 gives 200,000 > 180,000, so the
        // stored time is refreshed, info logging is enabled for this pass and the standby
        // notification is posted.
        if (System.currentTimeMillis() - UserConfiguration.getUserConf().getLastDetectionInfoTime() > VALUE_3_MIN) {
            UserConfiguration.getUserConf().setLastDetectionInfoTime(System.currentTimeMillis());
            RoadSafetyMateLogger.logTofile("RECOGNITION", "handleDetectedActivities");
            printInfo = true;
            // A fresh helper starts in the OFF status, which differs from STANDBY, so the standby
            // notification is posted each time this block runs, provided the icon setting is on.
            NotificationHelper notificationHelper  = new NotificationHelper(this.getApplicationContext());
            notificationHelper.setNotification(NotificationHelper.NOTIFICATION_MODE_STANDBY);
        }

        // Recognition is skipped when it is disabled or while a speed check already holds the
        // flag; both cases only log.
        if (!level_mode) {
            RoadSafetyMateLogger.logTofile("RECOGNITION", "Level 1 not under recognition mode.");
        } else if (isUnderLevel1) {
            RoadSafetyMateLogger.logTofile("RECOGNITION", "Level 1 already under speed recognition.");
        } else {
            for (DetectedActivity activity : probableActivities) {
                switch (activity.getType()) {


                    case DetectedActivity.IN_VEHICLE: {

                        int sensitivity = UserConfiguration.getUserConf().getSensibilityLevel();
                        // The default of 75 applies to any sensitivity other than 1, 2 or 3;
                        // sensitivity 3 lowers it to 60, so a confidence of 65 passes while 55
                        // does not.
                        int THRESHOLD_VEHICULE = 75;

                        if (printInfo) {
                            RoadSafetyMateLogger.logTofile("RECOGNITION", "DetectedActivity.IN_VEHICLE with proba = " + sensitivity + "%");
                        }
                        if (sensitivity == 1) {
                            THRESHOLD_VEHICULE = 80;
                        } else if (sensitivity == 2) {
                            THRESHOLD_VEHICULE = 70;
                        } else if (sensitivity == 3) {
                            THRESHOLD_VEHICULE = 60;
                        }

                        if (activity.getConfidence() >= THRESHOLD_VEHICULE) {
                            RoadSafetyMateLogger.logTofile("RECOGNITION", "Level 1 IN_VEHICLE over " + THRESHOLD_VEHICULE + "% confidence " + activity.getConfidence() + "%");
                            // The flag is set before checkSpeed, so results that arrive during the
                            // check take the already-under-speed-recognition branch.
                            UserConfiguration.getUserConf().setUnderSpeedProcessRecognition(true);
                            checkSpeed();
                        }
                    }
                    break;

                }
            }
        }
    }


    /**
     * Runs the state machine once, only when the recognizer job is finished and the stored move
     * detector state is 100. That path and a failure clear the speed-recognition flag; a failure
     * is logged.
     */
    public void checkSpeed() {
        try {
            UserConfiguration.getUserConf().initializeUserConf(this);
            // Marks the app as not running, a value BluetoothBroadcastReceiver requires before it
            // reacts to a connection.
            UserConfiguration.getUserConf().setAppIsRunning(false);
            if (ActivityRecognizerHelper.isJobFinished(getApplicationContext())) {
                if (UserConfiguration.getUserConf().getMoveDetectorState() == DetectorStateV2.JOB_FINISHED) {
                    DetectorStateV2 stateMachine = new DetectorStateV2(getApplicationContext());
                    // The detection time is stored before the state machine runs, so it marks the
                    // start of this check.
                    UserConfiguration.getUserConf().setLastDetectionTime(System.currentTimeMillis());
                    stateMachine.run();
                    UserConfiguration.getUserConf().setUnderSpeedProcessRecognition(false);
                    RoadSafetyMateLogger.logTofile("RECOGNITION", "Level 1, end of checkSpeed");
                }
            } else {
                RoadSafetyMateLogger.logTofile("RECOGNITION", "Level 1, ActivityRecognizerHelper.isJobFinished() FALSE");
            }
        } catch (Exception e) {
            RoadSafetyMateLogger.logTofile("ERREUR", "Level 1, checkSpeed " + e);
            UserConfiguration.getUserConf().setUnderSpeedProcessRecognition(false);
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();

    }

}
