/*
 * Handles each alarm by logging the time since the previous launch, storing the new launch time,
 * taking the service's static lock and starting RoadSafetyMateService. The next alarm for this
 * same receiver is scheduled in a finally block, after the configured activation delay, so the
 * chain keeps going even when launching the service fails.
 */
package com.jalnerio.frederic.roadsafetymate.scheduler;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.jalnerio.frederic.roadsafetymate.business.UserConfiguration;
import com.jalnerio.frederic.roadsafetymate.utils.RoadSafetyMateLogger;
import com.jalnerio.frederic.roadsafetymate.utils.TimeUtils;

public class AlarmReceiver extends BroadcastReceiver {
    public static final String UNIQUE_ID = "unique_id";


    // Launches the service, then always reschedules the next alarm.
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            // A missing extras bundle throws here; the catch logs it and the finally block still
            // schedules the next alarm.
            long id = intent.getExtras().getLong(UNIQUE_ID);

            UserConfiguration.getUserConf().initializeUserConf(context);
            long lastServiceLaunchTime = UserConfiguration.getUserConf().getLastServiceLaunchTime();
            long elapsedTime = System.currentTimeMillis() - lastServiceLaunchTime;
            UserConfiguration.getUserConf().setLastServiceLaunchTime(System.currentTimeMillis());
            // elapsedTime / 1000 gives whole seconds, so 90,500 ms becomes 90.
            RoadSafetyMateLogger.logTofile("ALARM RECEIVER", TimeUtils.getRecordedTimeAsString(elapsedTime / 1000) + " / AlarmReceiver.onReceive activé par timer, id = " + id + " Service lancé.");

            RoadSafetyMateService.acquireStaticLock(context);
            context.startService(new Intent(context, RoadSafetyMateService.class));
        } catch (Exception e) {
            RoadSafetyMateLogger.logTofile("ALARM RECEIVER", "AlarmReceiver.onReceive error, service not launched: " + e);
        } finally {
            // The configured delay is in seconds; a setting of 60 gives 60,000 ms.
            int SERVICE_CALL_PERIOD = UserConfiguration.getUserConf().getServiceActivationDelay() * 1000;
            AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            Intent alarmintent = new Intent(context, AlarmReceiver.class);
            long id = System.currentTimeMillis();
            alarmintent.putExtra(UNIQUE_ID, id);
            // The fixed request code 1 makes every call target the same PendingIntent, so setting
            // the alarm replaces any earlier one for this receiver rather than adding another.
            PendingIntent pi = PendingIntent.getBroadcast(context, 1, alarmintent, 0);
            AlarmManagerHelper.setExactAlarm(mgr, SERVICE_CALL_PERIOD, pi);
        }
    }
}
