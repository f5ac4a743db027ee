/*
 * At boot, if launch-at-boot is on, clears the recognition and speed-process flags, starts the
 * recognition alarm through ActivityRecognizerHelper and stores JOB_FINISHED as the move detector
 * state. That is the state ActivityRecognizedService.checkSpeed requires before it runs the state
 * machine.
 */
package com.jalnerio.frederic.roadsafetymate.scheduler;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.jalnerio.frederic.roadsafetymate.business.UserConfiguration;
import com.jalnerio.frederic.roadsafetymate.detection.DetectorStateV2;
import com.jalnerio.frederic.roadsafetymate.gps.ActivityRecognizerHelper;
import com.jalnerio.frederic.roadsafetymate.utils.RoadSafetyMateLogger;

public class OnBootReceiver extends BroadcastReceiver {

    NotificationHelper notificationHelper = null;

    @Override
    public void onReceive(Context _context, Intent intent) {
        UserConfiguration.getUserConf().initializeUserConf(_context);
        boolean launchAtBoot = UserConfiguration.getUserConf().isLaunchAtBoot();

        if (launchAtBoot) {
            RoadSafetyMateLogger.logTofile("BOOT", "Lancement automatique du service de detection.");
            // Set some preferences
            UserConfiguration.getUserConf().setUnderRecognition(false);
            // Flags stored before the reboot are cleared, so ActivityRecognizedService does not
            // stay in its already-under-speed-recognition branch.
            UserConfiguration.getUserConf().setUnderSpeedProcessRecognition(false);

            // Start the alarm
            ActivityRecognizerHelper.startAlarm(_context);
            UserConfiguration.getUserConf().setMoveDetectorState(DetectorStateV2.JOB_FINISHED);
        }
    }



}
