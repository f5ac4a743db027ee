/*
 * Holds shared constants as static fields: timing values, GPS state codes, preference keys, unit
 * conversion factors, date patterns, CSV delimiters, file naming parts and accuracy thresholds.
 * The class has no methods, so other classes read these fields directly, and changing a value
 * changes it for every reader at once.
 */
package com.jalnerio.frederic.roadsafetymate.business;

public class constantForGeneralUse {

    public static final int MIN_WAIT_TIME_BEFORE_RECORDING = 3;
    public final static int STABILIZATION_CHECK_PERIOD = 50;
    public static final long UPDATE_INTERVAL_IN_MILLISECONDS = 1000;
    /**
     * The fast ceiling is defined as the update interval itself, so both are 1000, and changing
     * UPDATE_INTERVAL_IN_MILLISECONDS moves both.
     */
    public static final long FAST_INTERVAL_CEILING_IN_MILLISECONDS =
            UPDATE_INTERVAL_IN_MILLISECONDS;
    public static final int WINDOW_LENGTH = 1000;


    public final static float VZ_UPDATE_IN_SECONDS = 5.0f;

    /**
     * Three GPS state codes with the distinct values 0, 1 and 2; a new state needs a value none of
     * them uses.
     */
    public final static int GPS_DISABLED = 0;
    public final static int GPS_AVAILABLE = 1;
    public final static int GPS_CAPTURED = 2;


    static public final String NOT_APPLICABLE = "N/A";
    static public final String SHARED_PREFERENCES =
            "com.example.android.location.SHARED_PREFERENCES";
    static public final String KEY_UPDATES_REQUESTED =
            "com.example.android.location.KEY_UPDATES_REQUESTED";

    /**
     * Factors to multiply by: for example 10 times NM_TO_M gives 18520. Unlike G, these four are
     * not final.
     */
    static public double NM_TO_M = 1852.0;
    static public double FT_TO_M = 0.304799999536704;
    /**
     * M_TO_FT is close to the reciprocal of FT_TO_M: 0.3048 times 3.2808399 comes to about
     * 1.0000000, so converting a value there and back returns it almost unchanged.
     */
    static public double M_TO_FT = 3.2808399;
    static public double M_SEC_TO_KT = 1.94384449;
    final static public double G = 9.80665;


    static public final String PREFERENCES_FILENAME = "FlightRecorderPreferences";
    static public final String DEDICATED_DIRECTORY = "road_safety_mate";
    /**
     * The date patterns below use Java's date-format letters, so MMM gives an abbreviated month
     * name, SSS milliseconds and zzz a time zone name.
     */
    static public final String CSV_DATE_FORMAT = "zzz dd-MMM-yyyy HH:mm:ss.SSS"; // CEST 02-May-2013 17:49:23.456
    static public final String HEADER_DATE_FORMAT = "dd-MMM-yyyy HH:mm:ss"; // 02-May-2013 17:49:23
    static public final String DAY_ONLY_DATE_FORMAT = "dd-MMM-yyyy"; // 02-May-2013
    static public final String TIME_AND_ZONE_FORMAT = "zzz HH:mm:ss";
    static public final String STANDARD_DATE_FORMAT = "dd MMMM yyyy";
    static public final String DAY_TIME_FORMAT = "EEE HH:mm:ss";
    static public final String LABEL_DATE_FORMAT = "HH:mm:ss"; // 17:49:23
    static public final String LABEL_DATE_FORMAT_MS = "HH:mm:ss.SSS"; // 17:49:23.456

    static public final String CSV_SEPARATOR_STRING = ",";
    /**
     * The same comma is kept both as a String and as a char, so the two must be changed together.
     */
    static public final char CSV_SEPARATOR = ',';
    static public final char CSV_EOL = '\n';
    static public final String HIDDEN_FILE = ".android.system.001";

    static public final String FILENAME_PREFIX = "flight_recorder_travel_";
    /**
     * The fields run from year down to second with fixed widths, so file names built with this
     * pattern sort by time when compared as text.
     */
    static public final String FILENAME_DATE_FORMAT = "yyyy_MM_dd_HH_mm_ss"; // 2013_05_02_17_49_23

    static public final int ACCURACY_REQUIRED = 30;
    static public final int ACCURACY_AUTHORIZED = 50;

    public static final String APPTAG = "LocationSample";

    public static final String URL_BASE = "http://poi-service.example";

    public static final int CONNECTION_FAILURE_RESOLUTION_REQUEST = 9000;

}
