package com.jalnerio.frederic.roadsafetymate.business.logbook;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;

import com.google.android.gms.maps.model.LatLng;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * One single trip log book event
 * will be saved in the CSV log book file
 */
public class LogBookEvent {
    /**
     * Trip states stored in LogBook.state.
     */
    public static final int ENDED = 2;
    public static final int STARTED = 1;
    public static final int NOT_STARTED = 0;

    /**
     * Column order of each CSV line. getDataAsStringArray fills the line by index, so both must
     * change together.
     */
    public static final String[] HEADER = {"DATE", "TIMESTAMP", "TYPE", "LOCATION1", "LOCATION2", "LATITUDE", "LONGITUDE", "DISTANCE_METERS", "COMMENT"};

    // Event types
    public static final String TYPE_START = "START";
    /**
     * Stored in the TYPE column. getListOfFilteredTrips matches these values ignoring case.
     */
    public static final String TYPE_WPT = "WAY_POINT";
    public static final String TYPE_END = "END";

    public static final String UNKNOWN_PLACE = "Lieu inconnu";

    // Event data
    long date_as_long = 0;
    String type = "";
    String city = "";
    String address = "";
    public LatLng latLng = null;
    String comment = "";
    double distanceInMeters = 0;

    public LogBookEvent(long _date_as_long, String _type, String _city, String _address,
                        LatLng _latlng, double _distanceInMeters, String _comment ) {
        date_as_long = _date_as_long;
        type = _type;
        city = _city;
        address = _address;
        latLng = _latlng;
        distanceInMeters = _distanceInMeters;
        comment = _comment;
    }

    public String[] getDataAsStringArray() {
        String[] line = new String[HEADER.length];

        // Clean string entries
        city = city.replace(',', ' ');
        address = address.replace(',' , ' ');

        // Create the line
        line[0] = LogBookEvent.getStringTimeFromTimestamp(date_as_long);
        line[1] = "" + date_as_long;
        line[2] = type;
        line[3] = city;
        line[4] = address;
        // With no position, the latitude and longitude columns are left empty.
        if (latLng != null) {
            line[5] = "" + latLng.latitude;
            line[6] = "" + latLng.longitude;
        } else {
            line[5] = "";
            line[6] = "";
        }
        line[7] = "" + distanceInMeters;
        line[8] = comment;
        return line;
    }

    public double getDistanceInMeters() {
        return this.distanceInMeters;
    }

    /**
     * Utility method to format date in a "user-friendly" format
     * @param _timestamp
     * @return
     */
    public static String getStringTimeFromTimestamp(long _timestamp) {
        String timeAsString="";
        try {
            Date date = new Date(_timestamp);
            // Uses the default locale and time zone. Any exception returns "".
            SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss");
            timeAsString = sdf.format(date);
        } catch (Exception e) {
            // Do nothing
        }
        return timeAsString;
    }

    /**
     * Utility method to get GPS coordinates as string
     * @return
     */
    public String getCoord() {
        if (latLng != null ) {
            return "" + latLng.latitude + "," + latLng.longitude;
        } else {
            return "";
        }
    }

    /**
     * Reverse geo coding
     * Utility method to get GPS coordinate into user friendly location (city name)
     *
     * @param _context
     * @return
     */
    public static PlaceInfo getPlaceName(Context _context, LatLng _vehiculelatLng) {
        String coarse="";
        String detail="";
        PlaceInfo placeInfo = null;

        try {
            Geocoder geoCoder = new Geocoder(_context, Locale.getDefault());
            // Asks for one result at most. Any failure leaves coarse empty, which leads to a null
            // return.
            List<Address> addresses = geoCoder.getFromLocation(_vehiculelatLng.latitude, _vehiculelatLng.longitude, 1);
            if (addresses.size() > 0) {
                coarse = addresses.get(0).getLocality();
                detail = addresses.get(0).getAddressLine(0);
            }
        } catch (Exception e) {
            // Location address not available...do nothing for now...
        }
        // Returns null when no locality is found, even if an address line exists. Callers must
        // handle null.
        if (coarse != null && coarse.length()!=0) {
            placeInfo = new PlaceInfo(coarse, detail);
        }
        return placeInfo;
    }

    /**
     * Event timestamp in milliseconds
     * @return
     */
    public long getDateAsLong() {
        return date_as_long;
    }
}
