/*
 * Schedules a one-shot wake-up alarm a given number of milliseconds from now, using the exact
 * alarm that may fire in idle mode on Android 6.0 and later, and the plain exact alarm before
 * that.
 */
package com.jalnerio.frederic.roadsafetymate.scheduler;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.os.Build;

public class AlarmManagerHelper {

    public static void setExactAlarm(AlarmManager _alarmManager, long _period, PendingIntent _pi) {

        // RTC_WAKEUP takes wall-clock time, so the trigger is the current time plus the period in
        // milliseconds.
        long startTime = System.currentTimeMillis() + _period;

        if (isAtLeastMarshmallow())
            _alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, startTime, _pi);
        else
            _alarmManager.setExact(AlarmManager.RTC_WAKEUP, startTime, _pi);
    }

    private static boolean isAtLeastMarshmallow() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

}
