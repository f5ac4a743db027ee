/*
 * Finds device sensors through SensorManager and reads device facts: battery level and charging
 * source, the model and OS release, and the Android ID. One instance, created on first use, serves
 * the sensor lookups. Each lookup stores the SensorManager it fetched in a shared field. The
 * battery, device and ID helpers are static and need no instance.
 */
package com.jalnerio.frederic.roadsafetymate.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.BatteryManager;
import android.os.Build;
import android.provider.Settings;

import java.util.List;

/**
 * Helps to handle tests of Sensors
 */

public class SensorsHelper {

    /**
     * Created on the first call to getSensorHelper and reused after that.
     */
    private static SensorsHelper sensorHelper = null;

    // sensor
    SensorManager mSensorManager = null;
    
    public static SensorsHelper getSensorHelper() {
        if ( sensorHelper== null) {
            sensorHelper = new SensorsHelper();
        }
        return sensorHelper;
    }


    /* Accelerometer */
    public Sensor getAcceleroSensor(Activity _act) {
       // Returns the first accelerometer the system lists, or null if there is none; the Activity
       // only serves as the Context.
       Sensor mAcceleroSensor= null;
        mSensorManager= (SensorManager) _act.getSystemService(Context.SENSOR_SERVICE);

        // Get the list of sensors
        List<Sensor> list = mSensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER );

        if(list.size()>0) {
            mAcceleroSensor = list.get(0);
        }

        return mAcceleroSensor;
    }


    /**
     * Same lookup as the Activity overload, but usable from any Context.
     */
    public Sensor getAcceleroSensor(Context _context) {
        Sensor mAcceleroSensor= null;
        mSensorManager= (SensorManager) _context.getSystemService(Context.SENSOR_SERVICE);

        // Get the list of sensors
        List<Sensor> list = mSensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER );

        if(list.size()>0) {
            mAcceleroSensor = list.get(0);
        }

        return mAcceleroSensor;
    }


    /* Gyrometer */
    public Sensor getGyroSensor(Activity _act) {
        // First gyroscope listed, or null.
        Sensor sensor= null;
        mSensorManager= (SensorManager) _act.getSystemService(Context.SENSOR_SERVICE);

        // Get the list of sensors
        List<Sensor> list = mSensorManager.getSensorList(Sensor.TYPE_GYROSCOPE );

        if(list.size()>0) {
            sensor = list.get(0);
        }

        return sensor;
    }


    /* Rotation */

    public Sensor getRotationSensor(Activity _act) {
        // First rotation vector sensor listed, or null.
        Sensor sensor= null;
        mSensorManager= (SensorManager) _act.getSystemService(Context.SENSOR_SERVICE);

        // Get the list of sensors
        List<Sensor> list = mSensorManager.getSensorList(Sensor.TYPE_ROTATION_VECTOR );

        if(list.size()>0) {
            sensor = list.get(0);
        }

        return sensor;
    }


    /* Pressure */

    public Sensor getPressureSensor(Activity _act) {
        // First pressure sensor listed, or null; getPressureSensorInfo relies on this.
        Sensor sensor= null;
        mSensorManager= (SensorManager) _act.getSystemService(Context.SENSOR_SERVICE);

        // Get the list of sensors
        List<Sensor> list = mSensorManager.getSensorList(Sensor.TYPE_PRESSURE);

        if(list.size()>0) {
            sensor = list.get(0);
        }

        return sensor;
    }

    /**
     * Gives "vendor,name", or an empty string when there is no pressure sensor.
     */
    public String getPressureSensorInfo(Activity _act) {
        String info = "";

        Sensor sensor = getPressureSensor(_act);
        if (null != sensor) {
            info = sensor.getVendor()+","+sensor.getName();
        }
        return info;
    }



    /* GPS */

    public String getGpsInfo(Activity _act) {
        // Returns the device model name, not any location data.
        String info = Build.MODEL;

        return info;
    }


    public static float getBatteryLevel(Activity _act) {
        // registerReceiver with a null receiver registers nothing and returns the last sticky
        // battery broadcast.
        Intent batteryIntent = _act.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

        // Error checking that probably isn't needed but I added just in case.
        if(level == -1 || scale == -1) {
            // Returns a fixed 50 when either extra is missing.
            return 50.0f;
        }

        // Level 45 with scale 50 gives 45 / 50 * 100 = 90.0.
        return ((float)level / (float)scale) * 100.0f;
    }

    /**
     * Example: manufacturer "abc" and model "abc 1" give "Abc 1, Android " plus the release.
     * Otherwise the capitalized manufacturer and the model are joined with a space.
     */
    static public String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        String currentOsVersion = ", Android "+Build.VERSION.RELEASE;
        if (model.startsWith(manufacturer)) {
            return capitalize(model)+currentOsVersion;
        } else {
            return capitalize(manufacturer) + " " + model+currentOsVersion;
        }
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

    public static String getDeviceId(Context _context) {

        // Reads the ANDROID_ID value from secure settings through the context's content resolver.
        String android_id = Settings.Secure.getString(_context.getContentResolver(),
                Settings.Secure.ANDROID_ID);

        return android_id;
    }

    public static boolean isChargerPluggedWithAc(Context _context) {
        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // Reads the sticky battery broadcast, as getBatteryLevel does.
        Intent batteryStatus = _context.registerReceiver(null, ifilter);
        int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
                status == BatteryManager.BATTERY_STATUS_FULL;

        // How are we charging?
        int chargePlug = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
        boolean acCharge = chargePlug == BatteryManager.BATTERY_PLUGGED_AC;
        // True only when the battery is charging or full and the plug source is AC; USB or other
        // sources give false. The & evaluates both booleans and gives the same result as &&.
        return (isCharging & acCharge);
    }
}
