// Stand-in for Google Play services' Marker (a host program this machine lacks): a marker a GoogleMap keeps.
package com.google.android.gms.maps.model;

public class Marker {
    private final LatLng position;
    private final BitmapDescriptor icon;
    private String title;

    public Marker(LatLng position, BitmapDescriptor icon) {
        this.position = position;
        this.icon = icon;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public LatLng getPosition() {
        return position;
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }
}
