/*
 * Relays every fused-location fix, with no throttling, to position listeners, and positive speeds
 * converted to km/h to speed listeners. Each event is tagged with the id given at construction, so
 * one listener can tell several helpers apart. start() builds a request (200 ms interval, 100 ms
 * fastest) and a new client and connects it. onConnected registers this object for updates, and
 * unSubscribeGPS removes them and drops the client. A failed registration is only logged, and
 * connection suspension or failure only shows a toast.
 */
package com.jalnerio.frederic.roadsafetymate.gps;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.jalnerio.frederic.roadsafetymate.utils.RoadSafetyMateLogger;

import java.util.ArrayList;

/**
 * GpsSpeedDetectionHelper
 * <p>
 * Classe pour le GPS
 */
public class GpsSpeedDetectionHelper implements LocationListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    //Temps pour sortir du mode Reco si aucun mouvement. 2mn
    public static final int TIMEOUT_SPEED_DETECTION = 2 * 60 * 1000;
    // Conversion m/s to km/h
    public static final double MS_TO_KMH = 3.6;
    //Seuil de vitesse détection hors véhicule
    public static final double SPEED_CAR_MOVING_THRESHOLD_KMH = 15;
    // GPS refresh rate
    public static final int GPS_UPDATE_PERIOD_MS = 200;
    private GoogleApiClient mGoogleApiClient;
    private LocationRequest mLocationRequest;
    private Context context = null;
    /**
     * Wall-clock time of the first fix received; 0 means no fix yet. It is set once and not reset
     * by unSubscribeGPS.
     */
    private long connectionTimeMs = 0;
    /**
     * Passed unchanged with every speed and position event.
     */
    private int id = 0;
    ArrayList<SpeedEventListener> listeners = new ArrayList<SpeedEventListener>();
    ArrayList<LocationEventListener> positionListeners = new ArrayList<LocationEventListener>();

    public GpsSpeedDetectionHelper(Context _context, int _id) {
        context = _context;
        id = _id;
    }

    /**
     * Each call builds a new request and client, replacing the references to earlier ones;
     * unSubscribeGPS acts only on the latest client.
     */
    public void start() {
        subscribeGPS();
        buildGoogleApiClient();
        if (!mGoogleApiClient.isConnecting() && !mGoogleApiClient.isConnected()) {
            mGoogleApiClient.connect();
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        try {
            // Any exception is only logged, so no fixes arrive until start() runs again.
            LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
            RoadSafetyMateLogger.logTofile("GPS", "Level 3,  onConnected(Bundle bundle) mGoogleApiClient =" + mGoogleApiClient + " this=" + this);
        } catch (Exception ex) {
            RoadSafetyMateLogger.logTofile("ERREUR GPS", "Le requestLocationUpdates a échoué, ACCESS_FINE autorisé ?");
        }
    }

    /**
     * Active l'écoute du GPS
     */
    public void subscribeGPS() {
        mLocationRequest = LocationRequest.create();
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        // Interval of 200 ms, and fixes may come as often as every 100 ms.
        mLocationRequest.setInterval(GPS_UPDATE_PERIOD_MS);
        mLocationRequest.setFastestInterval(100);
    }

    protected synchronized void buildGoogleApiClient() {
        mGoogleApiClient = new GoogleApiClient.Builder(context)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
    }

    /**
     * Désactive l'écoute du GPS
     */
    public void unSubscribeGPS() {
        try {
            if (mGoogleApiClient != null) {
                // Only a connected client has updates to remove; a client still connecting is
                // disconnected too, so it never connects and registers them.
                if (mGoogleApiClient.isConnected()) {
                    RoadSafetyMateLogger.logTofile("GPS", "Level 3, removeLocationUpdates(mGoogleApiClient, this) mGoogleApiClient= " + mGoogleApiClient + " this= " + this);
                    LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
                }
                mGoogleApiClient.disconnect();
                // The reference is cleared only when disconnect succeeds; after an exception it
                // keeps pointing at the old client.
                mGoogleApiClient = null;
            } else {
                // A second call after a successful unsubscribe lands here and only logs.
                RoadSafetyMateLogger.logTofile("GPS", "####### Error when running unSubscribeGPS() mGoogleApiClient == null GpsDataHelper #######");
            }
        } catch (Exception ex) {
            RoadSafetyMateLogger.logTofile("GPS", "####### Error when running unSubscribeGPS() GpsDataHelper #######");
        }
    }

    @Override
    public void onConnectionSuspended(int i) {
        Toast.makeText(context, "onConnectionSuspended", Toast.LENGTH_LONG).show();

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Toast.makeText(context, "onConnectionFailed", Toast.LENGTH_LONG).show();

    }

    @Override
    public void onLocationChanged(Location _location) {
        //On note l'heure de démarrage de connexion
        if (connectionTimeMs == 0)
            connectionTimeMs = System.currentTimeMillis();

        // Every fix reaches the position listeners, before the speed listeners.
        sendPosition(_location, id);
        double speedKmh = _location.getSpeed() * MS_TO_KMH;
        // A speed of 0 (stopped, or no speed in the fix) sends no speed event. Example: 0.5 m/s
        // gives 1.8 km/h and is sent.
        if (speedKmh > 0)
            sendSpeed(speedKmh, _location, id);
    }

    /**
     * Listener pour les events de vitesse
     *
     * @see SpeedEventListener
     */
    public void setOnSpeedEventListener(SpeedEventListener _listener) {
        listeners.add(_listener);
    }

    public void removeOnSpeedEventListener(SpeedEventListener _listener) {
        listeners.remove(_listener);
    }

    /**
     * Listener pour les events de position
     *
     * @see LocationEventListener
     */
    public void setLocationEventListener(LocationEventListener _listener) {
        positionListeners.add(_listener);
    }

    public void removeLocationEventListener(LocationEventListener _listener) {
        positionListeners.remove(_listener);
    }

    public void sendSpeed(double _speed, Location _location, int id) {
        // Iterating over a copy lets a listener remove itself during dispatch without breaking the
        // loop.
        for (SpeedEventListener listener : new ArrayList<SpeedEventListener>(listeners)) {
            listener.onSpeedInfo(_speed, _location, id);
        }
    }

    public void sendPosition(Location _location, int id) {
        for (LocationEventListener listener : positionListeners) {
            listener.onLocationInfo(_location, id);
        }
    }

    /**
     * Reports whether the GPS provider is enabled in the device location settings.
     */
    public static boolean isGpsEnabled(Context _context) {
        LocationManager locationManager = (LocationManager) _context.getSystemService(Context.LOCATION_SERVICE);
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * True only when the Play services status is SUCCESS.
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
     * Listener sur reception des données vitesse GPS
     */
    public interface SpeedEventListener {
        void onSpeedInfo(double _speed, Location _location, int id);
    }

    /**
     * Listener sur reception des données position GPS
     */
    public interface LocationEventListener {
        void onLocationInfo(Location _location, int id);


    }
}
