/*
 * Writes timestamped text lines to per-year files in the directory given by
 * FileUtils.getDedicatedPath(), and deletes those files when needed. logTofile sends general
 * messages to service_<year>.log, and logDetectionResult sends semicolon-separated rows to
 * detection_<year>.log. Both write header lines when they create the file, then append one line
 * per call, opening and closing a writer each time. The cleanup methods find the files through
 * getLogFile and getDetectFile, so they look at the same names the writers use.
 */
package com.jalnerio.frederic.roadsafetymate.utils;

import android.os.Build;
import android.util.Log;

import com.jalnerio.frederic.roadsafetymate.business.UserConfiguration;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

    /**
 * Handles all log to files
 *
 */

public class RoadSafetyMateLogger {

    /**
     * Limit in whole megabytes, used by deleteHugeLogFile.
     */
    public final static long MAX_FILE_SIZE_MB =  10;


    static public void removeLogFileForNewVersion() {
            // The stored version is read before it is overwritten, so the comparison below still
            // sees the old value. The constant here must match the one in getSofwareVersion.
            final int   storedVersion = UserConfiguration.getUserConf().getLastInstalledVersion();
        final int appCurrentVersion =  96;
            UserConfiguration.getUserConf().setLastInstalledVersion(appCurrentVersion);

            // Only the current year's service log is deleted; detection files and earlier years
            // are kept.
            if (appCurrentVersion > storedVersion) {
                int year = getYear();
                File lofFile = getLogFile(year);
                if (lofFile != null) {
                    lofFile.delete();
                }
            }
        }

        static public int getYear() {
            Calendar cal = Calendar.getInstance();
            Date timenow = new Date();
            cal.setTime(timenow);
            return cal.get(Calendar.YEAR);
        }

        /**
         * Checks this year's and last year's files, so files from before a year change are still
         * size-checked.
         */
        static public void removeHugeLogFile() {
            int year = getYear();
            File  lofFile = getLogFile(year);
            deleteHugeLogFile(lofFile);
            lofFile = getDetectFile(year);
            deleteHugeLogFile(lofFile);

            year = year - 1;
            lofFile = getLogFile(year);
            deleteHugeLogFile(lofFile);
            lofFile = getDetectFile(year);
            deleteHugeLogFile(lofFile);
    }

    public static void deleteHugeLogFile(File _logFile) {
        long fileSize = 0;

            if ((_logFile != null) && (_logFile.exists()))  {
            // Each division is an integer division and rounds down. A 10.9 MB file gives 10 and is
            // kept, while an 11 MB file gives 11, which is above 10, so it is deleted.
            fileSize = _logFile.length() / 1024;
            fileSize = fileSize / 1024;
            if (fileSize > MAX_FILE_SIZE_MB) {
                // delete log file
                _logFile.delete();
                }
            }
    }

    static public File getDetectFile(int year) {
        String detectName = new String("detection_"+year+".log");

        String fullFilename = FileUtils.getDedicatedPath() +File.separator + detectName;
        File detectFile = new File(fullFilename);

        return detectFile;
    }

    static public File getLogFile(int _year) {
        String logName = new String("service_"+_year+".log");

        String fullFilename = FileUtils.getDedicatedPath() +File.separator + logName;
        File logFile = new File(fullFilename);

        return logFile;
    }

    /**
     * Returns a path string, not a File; true picks the temporary log book name.
     */
    static public String getLogBookFilename(boolean _temporary) {
        String filename = new String("log_book.log");
        if (_temporary) {
            filename = new String("log_book_temporary.log");
        }
        String fullFilename = FileUtils.getDedicatedPath() + File.separator + filename;
        return fullFilename;
    }

    /**
     * Appends "date - tag - message" to this year's service log and echoes it to logcat with the
     * tag "->". The date uses the default locale, so month abbreviations follow the device
     * language.
     */
    static public void logTofile(String _tag, String _strLog) {
      try {

        Calendar cal = Calendar.getInstance();
          Date now = new Date();

        cal.setTime(now);
        int   year = cal.get(Calendar.YEAR);

        SimpleDateFormat formatter = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss");
        String dateAsString = formatter.format(now);

        String filename = new String("service_"+year+".log");

        String fullFilename = FileUtils.getDedicatedPath() +File.separator + filename;
        File logFile = new File(fullFilename);
        // A new file starts with a device line and a software version line.
        if (!logFile.exists()) {
            try {
                logFile.createNewFile();
                BufferedWriter buf = new BufferedWriter(new FileWriter(logFile, true));
                buf.append(dateAsString+" - device - "+getDeviceName());
                buf.newLine();
                buf.append(dateAsString+" - software version "+getSofwareVersion());
                buf.newLine();
                buf.close();
                Log.v("->",dateAsString+" - device - "+getDeviceName());
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }

        // FileWriter in append mode creates the file if it is still missing, so this write can run
        // even when the header block failed.
        try {
                // BufferedWriter for performance, true to set append to file flag
                BufferedWriter buf = new BufferedWriter(new FileWriter(logFile, true));
                buf.append(dateAsString+" - "+_tag+" - "+_strLog);
                buf.newLine();
                buf.close();
                Log.v("->",dateAsString+" - "+_tag+" - "+_strLog);
            } catch (IOException e) {
                e.printStackTrace();
            }

        } catch (Exception ex) {
            // if Log to file is failed, we do not want to spoil application...
        }
    }

    /**
     * Appends one row to this year's detection file: the date, then _strLog, then 1 or 0 for
     * isVehicleDetected. To match the header, _strLog must hold the five middle columns joined by
     * semicolons. Exceptions are swallowed, as in logTofile.
     */
    static public void logDetectionResult(String _strLog, boolean isVehicleDetected) {
        try {

            Calendar cal = Calendar.getInstance();
            Date now = new Date();

            cal.setTime(now);
            int   year = cal.get(Calendar.YEAR);

            SimpleDateFormat formatter = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss");
            String dateAsString = formatter.format(now);

            File detFile = getDetectFile(year);

            // The column header is written only when the file is first created.
            if (!detFile.exists()) {
                try {
                    detFile.createNewFile();
                    BufferedWriter buf = new BufferedWriter(new FileWriter(detFile, true));
                    buf.append("DATE & TIME;AXIS;PEAK(Hz);PEAK AMPLITUDE;HIGH/LOW FREQ RATIO;MEAN AMPLITUDE;MOVING(0 or 1)");
                    buf.newLine();
                    buf.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }

            try {
                // BufferedWriter for performance, true to set append to file flag
                BufferedWriter buf = new BufferedWriter(new FileWriter(detFile, true));
                String move = "0";
                if (isVehicleDetected) {
                    move = "1";
                }
                buf.append(dateAsString+";"+_strLog+";"+move);
                buf.newLine();
                buf.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

        } catch (Exception ex) {
            // if Log to file is failed, we do not want to spoil application...
        }
    }


    /**
     * Example: manufacturer "abc" and model "abc 1" give "Abc 1, Android " plus the release.
     * Otherwise the manufacturer is capitalized and joined to the model with a space.
     */
    static public String getDeviceName() {
        String manufacturer = android.os.Build.MANUFACTURER;
        String model = android.os.Build.MODEL;
        String currentOsVersion = ", Android "+Build.VERSION.RELEASE;
        if (model.startsWith(manufacturer)) {
            return capitalize(model)+currentOsVersion;
        } else {
            return capitalize(manufacturer) + " " + model+currentOsVersion;
        }
    }

    static public String getSofwareVersion() {
        final int appCurrentVersion = 96;
        return ""+appCurrentVersion;
    }

    /**
     * Upper-cases only the first character; null or empty input gives "".
     */
    private static String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }
}
