/*
 * Turns one START event, its END event and their waypoints into display strings and numbers for
 * the log book. The constructor computes the date and time, the start and end places, the distance
 * and the elapsed time once, and the getters only return those values.
 * LogBook.getListOfFilteredTrips reads distanceInMeters and tripElaspedTimeInSeconds to filter
 * trips and sum the totals.
 */
package com.jalnerio.frederic.roadsafetymate.business.logbook;

import com.jalnerio.frederic.roadsafetymate.utils.MathUtils;
import com.jalnerio.frederic.roadsafetymate.utils.TimeUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * One trip that is displayed on the log book
 */
public class LogBookTrip {

    String tripDate = "";
    String tripStartTime = "";
    String tripLocationStart = "";
    String tripLocationEnd = "";
    String tripLocationStartAddress = "";
    String tripLocationEndAddress = "";
    String distance = "";
    String tripElaspedTime = "";
    public long tripElaspedTimeInSeconds=0;
    public double distanceInMeters=0;
    public LogBookEvent startEvent = null;
    public LogBookEvent endEvent = null;
    public ArrayList<LogBookEvent> waypointList = null;

    public LogBookTrip(LogBookEvent _startEvent, LogBookEvent _endEvent, ArrayList<LogBookEvent> _listOfWaypoint) {

        this.startEvent=_startEvent;
        this.endEvent = _endEvent;

        // Get start date and time for the trip (day of week, date, hour of day)
        this.tripDate = LogBookTrip.getStringTimeFromTimestamp(this.startEvent.date_as_long,"EEEE dd-MMM-yyyy");
        this.tripStartTime = LogBookTrip.getStringTimeFromTimestamp(this.startEvent.date_as_long,"HH:mm:ss");

        // Get location city name
        this.tripLocationStart = this.startEvent.city;
        this.tripLocationStartAddress = "";
        // The address is shown only when it differs from the city, ignoring case.
        if (!this.startEvent.address.equalsIgnoreCase(this.startEvent.city)) {
            this.tripLocationStartAddress = this.startEvent.address;
        }
        this.tripLocationEnd = this.endEvent.city;
        this.tripLocationEndAddress = "";
        if (!this.endEvent.address.equalsIgnoreCase(this.endEvent.city)) {
            this.tripLocationEndAddress = this.endEvent.address;
        }

        // The waypoints
        waypointList = _listOfWaypoint;

        // Get the distance betwen start and end of trip
        this.distanceInMeters = _endEvent.getDistanceInMeters();

        // If no distance was recorded, use the straight-line distance
        if ((this.distanceInMeters == 0) || Double.isNaN(this.distanceInMeters)) {
            // When the END recorded 0 or NaN, the straight-line distance between the two
            // coordinates is used instead: 2.7 km shows "2 km" and stores 2700 m.
            this.distance = (int) MathUtils.distanceKm(this.startEvent.latLng, this.endEvent.latLng) + " km";
            this.distanceInMeters = (MathUtils.distanceKm(this.startEvent.latLng, this.endEvent.latLng)*1000);
        } else {
            // Recorded distances show 850 as "850 m" and 1850 as "1 km".
            if (this.distanceInMeters < 1000) {
                this.distance = (int)this.distanceInMeters + " m";
            } else {
                this.distance = (int)(this.distanceInMeters / 1000) + " km";
            }
        }

        // Get the elapsed time between start and end of trip
        long elapseTimeMs = this.endEvent.date_as_long - this.startEvent.date_as_long;
        // Integer division truncates, so 125999 ms gives 125 s.
        this.tripElaspedTimeInSeconds = elapseTimeMs / 1000;
        try {
            this.tripElaspedTime = TimeUtils.getRecordedTimeAsString(elapseTimeMs/1000);
        } catch (Exception e) {
            // Falls back to "Erreur" if the time formatting throws.
            this.tripElaspedTime = "Erreur";
        }
    }

    public String getTripDate() { return this.tripDate;}
    public String getTripStartTime() { return this.tripStartTime;}
    public String getTripLocationStart() { return this.tripLocationStart;}
    public String getTripLocationEnd() { return this.tripLocationEnd;}
    public String getTripLocationStartAddress() { return this.tripLocationStartAddress;}
    public String getTripLocationEndAddress() { return this.tripLocationEndAddress;}
    public String getDistance() { return this.distance;}
    public String getTripElapsedTime() { return this.tripElaspedTime;}

    /**
     * Returns an empty string if formatting throws, for example on an invalid pattern.
     */
    public static String getStringTimeFromTimestamp(long _timestamp, String _format) {
        String timeAsString="";
        try {
            Date date = new Date(_timestamp);
            SimpleDateFormat sdf = new SimpleDateFormat(_format);
            timeAsString = sdf.format(date);
        } catch (Exception e) {
            // Do nothing
        }
        return timeAsString;
    }
}
