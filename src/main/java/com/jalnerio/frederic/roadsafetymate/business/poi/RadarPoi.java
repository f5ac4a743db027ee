package com.jalnerio.frederic.roadsafetymate.business.poi;

/**
 * A POI seen from the vehicle: its distance in meters and its bearing relative to the heading.
 * Sorted nearest first.
 */
public class RadarPoi implements Comparable<RadarPoi> {

    SpeedPoi poi = null;
    double distance = 0;
    int bearing = 0;

    public RadarPoi(SpeedPoi _poi, double _distanceMeters, int _bearing) {
        poi = _poi;
        distance = _distanceMeters;
        bearing = _bearing;
    }

    public SpeedPoi getPoi() {
        return poi;
    }

    public double getDistance() {
        return distance;
    }

    public int getBearing() {
        return bearing;
    }

    @Override
    public int compareTo(RadarPoi _other) {
        return Double.compare(distance, _other.distance);
    }
}
