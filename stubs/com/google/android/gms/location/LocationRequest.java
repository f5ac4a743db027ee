// Stand-in for Google Play services' LocationRequest (a host program this machine lacks): keeps the interval handed on to Android.
package com.google.android.gms.location;

public class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    long interval;

    public static LocationRequest create() {
        return new LocationRequest();
    }

    /** Updates always come from the GPS provider here. */
    public LocationRequest setPriority(int priority) {
        return this;
    }

    public LocationRequest setInterval(long millis) {
        interval = millis;
        return this;
    }

    /** Android's LocationManager takes one interval: the one of setInterval. */
    public LocationRequest setFastestInterval(long millis) {
        return this;
    }
}
