/*
 * Turns fused-location fixes into speed (km/h), heading and position events for listeners. It
 * drops fixes that arrive within gpsUpdatePeriodMs of the last accepted one and keeps a rolling
 * mean of the accepted speeds. start() tears down any previous client, then builds the location
 * request and a new client and connects it. onConnected registers this object for updates, and
 * onLocationChanged converts and dispatches each accepted fix. A failed registration sets
 * noGpsAccessRights, and the next fix received clears it.
 */
package com.jalnerio.frederic.roadsafetymate.gps;

import android.app.Activity;
import android.location.Location;
import android.os.Bundle;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;
import com.jalnerio.frederic.roadsafetymate.utils.FileUtils;
import com.jalnerio.frederic.roadsafetymate.utils.RoadSafetyMateLogger;
import com.jalnerio.frederic.roadsafetymate.utils.RollingMean;

import java.util.ArrayList;

/**
 * GpsSpeedAndStatusHelper
 * <p>
 * Classe pour le GPS
 */
public class GpsSpeedAndStatusHelper extends GpsBaseHelper implements LocationListener,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    private static int REQUEST_CODE_RECOVER_PLAY_SERVICES = 200;

    /**
     * Rolling mean of km/h speeds. The constructor makes a window of 6; every start() replaces it
     * with an empty window of 5, so samples from earlier runs are discarded.
     */
    public RollingMean meanSpeed = null;
    ArrayList<SpeedAndStatusEventListener> listeners = new ArrayList<SpeedAndStatusEventListener>();
    /**
     * Set when registering for updates throws in onConnected; cleared by any received fix.
     */
    boolean noGpsAccessRights = false;
    /**
     * Constructeur
     *
     * @param _activity : Activité pour récupérer les paramètres
     */
    public GpsSpeedAndStatusHelper(Activity _activity) {
        super(_activity);

        noGpsAccessRights = false;
        meanSpeed = new RollingMean(6);
        lastRefreshPositionTimeMs = 0;
    }
    @Override
    public synchronized void start() {
        // unSubscribeGPS always leaves mGoogleApiClient null, so the branch below runs on every
        // start(), rebuilding both the request and the client.
        unSubscribeGPS();
        if (mGoogleApiClient == null) {
            noGpsAccessRights = false;
            // The request is built before the client so mLocationRequest exists when onConnected
            // passes it to requestLocationUpdates.
            subscribeGPS();
            buildGoogleApiClient();
        }
        if (mGoogleApiClient.isConnected()) mGoogleApiClient.disconnect();

        if (!mGoogleApiClient.isConnecting() && !mGoogleApiClient.isConnected()) {

            mGoogleApiClient.connect();
        }
        meanSpeed = new RollingMean(5);

    }
    @Override
    public void onConnected(Bundle bundle) {
        RoadSafetyMateLogger.logTofile("GPS", "SpeedAndStatus, onConnected(Bundle bundle) mGoogleApiClient =" + mGoogleApiClient + " this=" + this);
        try {
            // Any exception here is treated as missing GPS rights: the flag is set,
            // FileUtils.setPermissionsCore is called with the activity, and a toast is shown.
            LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
        } catch (Exception ex) {
            FileUtils.setPermissionsCore(activity);
            noGpsAccessRights = true;
            Toast.makeText(activity, "Le GPS n'est pas activé !", Toast.LENGTH_LONG).show();
            RoadSafetyMateLogger.logTofile("GPS", "Error onConnected GPS");
        }
    }

    /**
     * L'application a-t-elle les droits pour le GPS
     */
    public boolean hasGpsAccessRights()
    {
        // True until a registration fails, and true again after the next fix.
        return  !noGpsAccessRights;
    }
    @Override
    public void subscribeGPS() {
        RoadSafetyMateLogger.logTofile("GPS", "GpsSpeedAndStatusHelper subscribeGPS()");
        mLocationRequest = LocationRequest.create();
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        // Interval of 500 ms and fastest interval of 250 ms, so fixes may arrive up to four times
        // a second. onLocationChanged drops those within gpsUpdatePeriodMs.
        mLocationRequest.setInterval(GPS_UPDATE_PERIOD_MS);
        mLocationRequest.setFastestInterval(250);

    }

    protected synchronized void buildGoogleApiClient() {
        mGoogleApiClient = new GoogleApiClient.Builder(activity)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
    }
    @Override
    public void unSubscribeGPS() {
        try {
            if (mGoogleApiClient != null) {
                RoadSafetyMateLogger.logTofile("GPS", "SpeedAndStatus, removeLocationUpdates(mGoogleApiClient, this) mGoogleApiClient =" + mGoogleApiClient + " this=" + this);
                // Updates are removed before disconnecting, because removal needs a connected
                // client; a client still connecting has none and is only disconnected. A failure
                // is only logged.
                if (mGoogleApiClient.isConnected()) LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
                mGoogleApiClient.disconnect();

            }
        } catch (Exception ex) {
            RoadSafetyMateLogger.logTofile("GPS", "SpeedAndStatus, ERROR on removeLocationUpdates(mGoogleApiClient, this) mGoogleApiClient =" + mGoogleApiClient + " this=" + this);
        }
        // The reference is dropped even when removal or disconnect throws, so the next start()
        // builds a new client.
        mGoogleApiClient = null;
    }
    @Override
    public void onConnectionSuspended(int i) {
        RoadSafetyMateLogger.logTofile("GPS", "onConnectionSuspended");

    }
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        RoadSafetyMateLogger.logTofile("GPS", "onConnectionFailed");

    }
    @Override
    public void onLocationChanged(Location _location) {
        // A delivered fix shows that updates work, so the rights flag is cleared.
        noGpsAccessRights = false;

        long currentTime = System.currentTimeMillis();
        // Example: last accepted at 1000 ms, fix at 1400 ms gives 400, not > 500, so it is
        // dropped. A fix at 1600 ms gives 600 and is accepted. The first fix compares against 0,
        // so it always passes.
        long deltaSpeedTime = Math.abs(currentTime - lastRefreshSpeedTimeMs);
        //Traitement seulement si la période minimale est écoulée
        if (deltaSpeedTime > gpsUpdatePeriodMs)
        {
            lastRefreshSpeedTimeMs = System.currentTimeMillis();
            startOrLastRefreshTimeMs = lastRefreshSpeedTimeMs;

            // getSpeed is in m/s, so 10 m/s becomes 36 km/h.
            double speedKmh = _location.getSpeed() * MS_TO_KMH;
            //Stockage mean
            meanSpeed.add(speedKmh);
            //Utilisation du cap GPS si possible
            int heading=-1;
            // The bearing is truncated to whole degrees; -1 means the fix has no bearing.
            if (_location.hasBearing()) heading= (int) _location.getBearing();
            try {
                // An exception from a speed listener is swallowed, so the position event below is
                // still sent for the same fix.
                sendSpeedInfo(speedKmh, new LatLng(_location.getLatitude(), _location.getLongitude()),lastRefreshSpeedTimeMs,heading,currentTime);
            } catch (Exception ex) {
            }
            lastRefreshPositionTimeMs = currentTime;
            // The position event carries the same timestamp as the speed event of this fix.
            sendGpsInfo(new LatLng(_location.getLatitude(), _location.getLongitude()), currentTime);

        }
    }

    public double getMeanSpeed() {
        return meanSpeed.getAverage();
    }

    public long getStartOrLastRefreshTimeMs() {
        return startOrLastRefreshTimeMs;
    }


    /**
     * Shows the Play services error dialog on the activity and returns false unless the status is
     * SUCCESS.
     */
    private boolean checkGooglePlayServices() {
        boolean result = true;
        int checkGooglePlayServices = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
        if (checkGooglePlayServices != ConnectionResult.SUCCESS) {
            /*
             * google play services is missing or update is required
             *  return code could be
             * SUCCESS,
             * SERVICE_MISSING, SERVICE_VERSION_UPDATE_REQUIRED,
             * SERVICE_DISABLED, SERVICE_INVALID.
             */

            GooglePlayServicesUtil.getErrorDialog(checkGooglePlayServices,
                    activity, REQUEST_CODE_RECOVER_PLAY_SERVICES).show();
            result = false;
        }
        return result;
    }

}
