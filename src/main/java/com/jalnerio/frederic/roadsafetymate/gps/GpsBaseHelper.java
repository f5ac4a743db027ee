package com.jalnerio.frederic.roadsafetymate.gps;

import android.app.Activity;
import android.content.Context;
import android.location.LocationManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.maps.model.LatLng;
import com.jalnerio.frederic.roadsafetymate.utils.RoadSafetyMateLogger;

import java.util.ArrayList;

/**
 * GpsBaseHelper
 * <p>
 * Classe de base pour le GPS
 */
public abstract class GpsBaseHelper {
    //GPS 2 updates par seconde
    public static final int GPS_UPDATE_PERIOD_MS = 500; // = 500 ms


    //Temps pour sortir du mode Reco si aucun mouvement. 2mn
    public static final int TIMEOUT_SPEED_DETECTION = 2 * 60 * 1000;
    // Conversion m/s to km/h
    public static final double MS_TO_KMH = 3.6;

    private static int REQUEST_CODE_RECOVER_PLAY_SERVICES = 200;
    protected Context context = null;
    /**
     * Stockage du temps de 1er démarrage ou du dernier refresh afin de pouvoir comparer avec la
     * periode minimale entre 2 refresh
     */
    protected long startOrLastRefreshTimeMs = 0;
    protected long lastRefreshSpeedTimeMs = 0;
    /**
     * Stockage du temps de dernier refresh de position
     */

    protected long lastRefreshPositionTimeMs = 0;
    /* Gps refresh period if set */
    protected int gpsUpdatePeriodMs = GPS_UPDATE_PERIOD_MS;
    public GoogleApiClient mGoogleApiClient;
    public LocationRequest mLocationRequest;
    /**
     * Listeners are called in the order they were added; adding the same listener twice makes it
     * get each event twice.
     */
    ArrayList<SpeedAndStatusEventListener> listeners = new ArrayList<SpeedAndStatusEventListener>();
    protected Activity activity;
    /**
     * Constructeur
     *
     * @param _activity : Activité pour récupérer les paramètres
     */
    public GpsBaseHelper(Activity _activity) {
        // _activity must not be null; the application context is kept for system services.
        activity = _activity;
        this.context = activity.getApplicationContext();
        gpsUpdatePeriodMs = GpsBaseHelper.GPS_UPDATE_PERIOD_MS;
        // This is set at construction so getStartOrLastRefreshTimeMs has a value before the first
        // fix.
        startOrLastRefreshTimeMs = System.currentTimeMillis();
    }

    /**
     * Démarre le GPS
     */
    public abstract void start();

    /**
     * Souscrire au GPS
     */
    public abstract void subscribeGPS();

    /**
     * UNsouscrire au GPS
     */
    public abstract void unSubscribeGPS();

    public long getStartOrLastRefreshTimeMs() {
        return startOrLastRefreshTimeMs;
    }

    public void setOnSpeedEventListener(SpeedAndStatusEventListener _listener) {
        listeners.add(_listener);
    }

    public void removeOnSpeedEventListener(SpeedAndStatusEventListener _listener) {
        listeners.remove(_listener);
    }

    /**
     * lastUpdateTime is not forwarded. A listener that throws stops the loop, so later listeners
     * miss that event.
     */
    public void sendSpeedInfo(double _speed, LatLng _location,long lastUpdateTime,int _heading,long _speedUpdateTime) {
        for (SpeedAndStatusEventListener listener : listeners) {
            listener.onSpeedDetected(_speed, _location, _heading,_speedUpdateTime);
        }
    }

    /**
     * Each call is guarded, so one failing listener does not stop the others.
     */
    public void sendGpsInfo(LatLng _location,long _locationUpdateTime) {
        for (SpeedAndStatusEventListener listener : listeners) {
            try {
                listener.onGpsInfo(_location,_locationUpdateTime);
            } catch (Exception ex) {
                RoadSafetyMateLogger.logTofile("DASHBOARD", "onGpsInfo() catch Exception " + ex);

            }
        }
    }

    /**
     * Le GPS est-il activé ?
     */
    public static boolean isGpsEnabled(Context _context) {
        // Only the GPS provider is checked; network location is not considered.
        LocationManager locationManager = (LocationManager) _context.getSystemService(Context.LOCATION_SERVICE);
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * This is true only for SUCCESS; any other code, including one that requires an update, gives
     * false.
     */
    public static boolean isGooglePlayEnabled(Context _context) {
        boolean result = false;
        int checkGooglePlayServices = GooglePlayServicesUtil.isGooglePlayServicesAvailable(_context);
        if (checkGooglePlayServices == ConnectionResult.SUCCESS) {
            // google play services is installed!
            result = true;
        }
        return result;
    }
    /**
     * Listener event Speed + Gps
     */
    public interface SpeedAndStatusEventListener {
        /**
         * GpsSpeedAndStatusHelper passes the GPS bearing in degrees here, or -1 when the fix has
         * none.
         */
        public void onSpeedDetected(double _speed, LatLng _location, int _heading,long _speedUpdateTime);
        public void onGpsInfo(LatLng _location,long _locationUpdateTime);
    }

}
