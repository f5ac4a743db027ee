/*
 * Turns epoch milliseconds, Dates and second counts into display strings and numbers, and reads
 * the package's first install time. Every method is static and independent, and each builds its
 * own formatter or Calendar per call. Time zone and locale differ by method: some use UTC or GMT,
 * others the device default. Month and weekday names follow a fixed English or US locale in some
 * methods and the device language in others.
 */
package com.jalnerio.frederic.roadsafetymate.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.jalnerio.frederic.roadsafetymate.business.UserConfiguration;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Basic time utils functions
 */

public class TimeUtils {

    /* Time */

    public static Calendar getGmtAsCalendar(long _timestampAsEpoch) {
    // Fields read from this Calendar are in GMT.
    Calendar cal= new GregorianCalendar(TimeZone.getTimeZone("GMT"));
    Date resultdate = new Date(_timestampAsEpoch);

    cal.setTime(resultdate);
    return cal;
}

    /**
     * Examples: 59 gives "59s", 125 gives "2min 5s", 3725 gives "1h 2min 5s". The divisions are
     * integer divisions, so Math.floor changes nothing.
     */
    public static String getRecordedTimeAsString(long _recTimeInSeconds) {
        String formatedTime = "";
        if (_recTimeInSeconds < 60) {
            formatedTime = _recTimeInSeconds+"s";
        }  else  if (_recTimeInSeconds < 3600) {
            formatedTime = ((long) Math.floor(_recTimeInSeconds/60)) +"min "+(_recTimeInSeconds % 60 )+"s";
        }

        if (_recTimeInSeconds >= 3600) { // one hour or more
            long remaining_seconds = (long) (_recTimeInSeconds - (Math.floor(_recTimeInSeconds / 3600) * 3600));
            formatedTime = ((long) Math.floor(_recTimeInSeconds/3600))+"h "+((long) Math.floor(remaining_seconds / 60))+"min "+(remaining_seconds % 60)+"s";
        }

        return formatedTime;
    }

    /**
     * Seconds since UTC midnight, ignoring the day: 13:05:07 UTC gives 3600*13 + 60*5 + 7 = 47107.
     */
    public static long getDateAsSeconds(Date _datStart)  {
        Calendar c = Calendar.getInstance();
        c.setTimeZone(TimeZone.getTimeZone("UTC"));
        c.setTime(_datStart);
        int hours = c.get(Calendar.HOUR_OF_DAY);
        int minutes = c.get(Calendar.MINUTE);
        int seconds = c.get(Calendar.SECOND);
       return 3600*hours+ 60*minutes+seconds ;
    }

    public static String getDateForLabel(Date _datStart) throws Exception {
        // Formats in the device's default time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
        String timesAsString = sdf.format(_datStart);

        return  timesAsString ;
    }


    public static String getDateForLabelFast(long _hoursMinutesSecondsInMs) throws Exception {
        // Example: 3723000 ms is 3723 s, which gives "1:2:3" with no zero padding.
        int hoursMinutesSecondsInS = (int) _hoursMinutesSecondsInMs /1000;

        int hours = hoursMinutesSecondsInS / 3600; // use integer division to round down
        int min = (hoursMinutesSecondsInS - (hours * 3600)) / 60;
        int sec = hoursMinutesSecondsInS - (hours * 3600) - (min * 60);

        return (hours+":"+min+":"+sec);
    }


    /**
     * Examples: 45 gives "45 s", 125 gives "2 min" with seconds dropped, and 3725 gives "1h02",
     * with minutes padded to two digits and seconds dropped.
     */
    public static String getSimpleElapsedTimeAsString(long _totalTimeInSeconds) {
        String formatedTime = "";

        if ( _totalTimeInSeconds < 1) {
            formatedTime = "";
        }

        if  ( _totalTimeInSeconds < 60) {
            formatedTime = _totalTimeInSeconds +" s";
        }
      else  if  ( _totalTimeInSeconds < 3600)  {
            formatedTime = ((long) Math.floor(_totalTimeInSeconds/60)) +" min";
        }

        if (_totalTimeInSeconds >= 3600) { // one hour or more
            long remaining_seconds = (long) (_totalTimeInSeconds - (Math.floor(_totalTimeInSeconds / 3600) * 3600));

            String mins  = ""+((long) Math.floor(remaining_seconds / 60));
            if (mins.equalsIgnoreCase("0")) {
                mins = "00";
            } else {
                if (mins.length()<=1) {
                    mins = "0"+mins;
                }
            }
            formatedTime = ((long) Math.floor(_totalTimeInSeconds /3600))+"h"+mins;
        }

        return formatedTime;
    }


    public static String getStringTimeFromTimestamp(long _timestamp) {
        String timeAsString = "";
        try {
            Date date = new Date(_timestamp);
            // The zone name comes first, for example "UTC 13:05:07".
            SimpleDateFormat sdf = new SimpleDateFormat("zzz HH:mm:ss");
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            timeAsString = sdf.format(date);
        } catch (Exception ex) {
        }
        return timeAsString;

    }

    public static String getClassicalFormatFromTimestamp(long _timestamp) {
        String timeAsString = "";
        try {
            Date date = new Date(_timestamp);
            // Default time zone, but always English month abbreviations; returns an empty string
            // if formatting throws.
            SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss", Locale.ENGLISH);
            timeAsString = sdf.format(date);
        } catch (Exception ex) {
        }
        return timeAsString;
    }

    public static String getStringDatePlusOneYear() {
        String timeAsString = "";
        try {
            Calendar c = Calendar.getInstance();
            // Today plus one year, with the full month name in the device language.
            c.add(Calendar.YEAR, 1); //minus number would decrement the years
            Date date = c.getTime();
            SimpleDateFormat sdf = new SimpleDateFormat("dd MMMM yyyy");
             timeAsString = sdf.format(date);
        } catch (Exception ex) {
        }

        return timeAsString;
    }

    public static String getStringSubscriptionDate() {
        String timeAsString = "";
        try {
            Calendar c = Calendar.getInstance();
            // Starts from the purchase time in epoch milliseconds and adds one year.
            c.setTimeInMillis(UserConfiguration.getUserConf().getPurchaseTime());
            c.add(Calendar.YEAR, 1);
            Date date = c.getTime();
            SimpleDateFormat sdf = new SimpleDateFormat("dd MMMM yyyy");
            timeAsString = sdf.format(date);
        } catch (Exception ex) {
        }

        return timeAsString;
    }

    public static String getDateForLabelMilliseconds(Date _datStart) throws Exception {
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss.SSS");
        String timesAsString = sdf.format(_datStart);
        return  timesAsString ;
    }

    public static String getTimestampAsString(long _timestamp) {
        // The US locale keeps month names independent of the device language.
        SimpleDateFormat sdf = new SimpleDateFormat("zzz dd-MMM-yyyy HH:mm:ss.SSS", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        String timesAsString = sdf.format(new Date(_timestamp));
        return  timesAsString ;
    }

    public static String getDayAsString(long _timestamp) {
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yyyy", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        String timesAsString = sdf.format(new Date(_timestamp));
        return timesAsString;

    }

    public static String getDateForCsvHeader(Date _datToday) {
        // Default time zone, US locale.
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss", Locale.US);
        String timesAsString = sdf.format(_datToday);
        return  timesAsString ;
    }

    public static String getCurrentTimeAsString() {
        // Weekday abbreviation, then time, in the default time zone and locale.
        SimpleDateFormat sdf = new SimpleDateFormat("EEE HH:mm:ss");
        String timesAsString = sdf.format(new Date());
        return  timesAsString ;
    }

    public static String getTimeAsString(long _timestamp, String _strTimeFormat) {
        // An invalid pattern makes SimpleDateFormat throw IllegalArgumentException, which this
        // method does not catch.
        SimpleDateFormat sdf = new SimpleDateFormat(_strTimeFormat);
        String timesAsString = sdf.format(new Date(_timestamp));
        return  timesAsString ;
    }


    /**
     * Reads PackageInfo.firstInstallTime, in epoch milliseconds, through reflection. Returns 0
     * when the package or the field cannot be found or read.
     */
    public static long getFirstInstallationTime(Context _context) {
        long firstInstallDate = 0;

        PackageManager manager = _context.getPackageManager();
        try {

            String pkgname = _context.getPackageName();

            PackageInfo info = manager.getPackageInfo(pkgname, 0);
            manager.getApplicationInfo(pkgname, 0);


            Field firstInstallField = PackageInfo.class.getField("firstInstallTime");

             firstInstallDate = firstInstallField.getLong(info);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        }
        return firstInstallDate;
    }



}
