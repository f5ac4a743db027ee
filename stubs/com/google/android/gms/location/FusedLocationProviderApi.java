// Stand-in for Google Play services' FusedLocationProviderApi (a host program this machine lacks): hands on to Android's LocationManager.
package com.google.android.gms.location;

import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderApi {
    /** The Android listener registered for each listener of the app. */
    private final Map<LocationListener, android.location.LocationListener> registrations = new HashMap<>();

    /**
     * GPS fixes at the request's interval, delivered on the main looper. Throws SecurityException
     * without location permission.
     */
    public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener) {
        android.location.LocationListener registration = registrations.get(listener);
        if (registration == null) registration = listener::onLocationChanged;
        locationManager(client).requestLocationUpdates(LocationManager.GPS_PROVIDER, request.interval, 0,
                registration, Looper.getMainLooper());
        registrations.put(listener, registration);
    }

    public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        android.location.LocationListener registration = registrations.remove(listener);
        if (registration != null) locationManager(client).removeUpdates(registration);
    }

    /** The application's LocationManager, whatever context built the client. */
    private static LocationManager locationManager(GoogleApiClient client) {
        return (LocationManager) client.getContext().getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
    }
}
