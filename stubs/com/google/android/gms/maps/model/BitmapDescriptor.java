// Stand-in for Google Play services' BitmapDescriptor (a host program this machine lacks): names a marker image.
package com.google.android.gms.maps.model;

public class BitmapDescriptor {
    public final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }
}
