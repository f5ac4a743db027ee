package com.jalnerio.frederic.roadsafetymate.business.poi;

import com.google.android.gms.maps.model.LatLng;
import com.jalnerio.frederic.roadsafetymate.utils.MathUtils;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;

/*
 * The Points Of Interests like speed radars, speed changes,... are defined with only 1 location. 
 */
public class SpeedPoi {
    
    // Datas
    /*
     * Alert speed thresholds matching each radar speed limit, and inner alert distances matching each zone radius.
     */
    public static final int [] RADAR_SPEEDS             = new int [] { 20,  30,  50,  60,  70,  80,  90, 110, 130};
    /**
     * Paired by index with RADAR_SPEEDS, e.g. a 90 km/h radar gives an alert threshold of 60.
     */
    public static final int [] ALERT_SPEED_THRESHOLDS   = new int [] { 10,  10,  25,  30,  40,  50,  60,  80, 100};
    public static final int [] ZONE_RADIUS              = new int [] {300, 500, 800, 1000};
    /**
     * Paired by index with ZONE_RADIUS, e.g. an 800 m zone gives a 400 m inner distance.
     */
    public static final int [] ALERT_DISTANCE_THRESHOLDS= new int [] {150, 250, 400,  500};
    
    /*
     * Speed POI Types: Speed Radar, Start Radar, End of Radar Zone, Traffic Light, Rail Road, ...
     */
    public static final int NO_HEADING = -1;
    public static final int SPEED_POI_RADAR = 1; 
    public static final int SPEED_POI_START_RADAR = 2; 
    public static final int SPEED_POI_STOP_RADAR = 3; 
    public static final int SPEED_POI_TRAFFIC_LIGHT = 4; 
    public static final int SPEED_POI_RAILROAD = 5; 
    public static final int SPEED_POI_CHANTIER = 6; 
    
    // Fields 
    LatLng latLng = null;
    int type = SPEED_POI_RADAR;
    int id = 0;
    int maxSpeed = 90;
    int alertRadius = 1000;
    String country = "FR";
    String comment = "";
    int heading = NO_HEADING;
    public boolean isValid = true;

    
    /*
     * Constructor
     */
    public SpeedPoi(LatLng _latLng) {
        this.latLng = _latLng;
    }

    
    /*
     * Sets the type, speed limit and alert radius of the POI from its comment:
     * - RADAR / ZONE DE DANGER : speed radar, traffic light (FEU ROUGE) or road works (CHANTIER)
     * - TRONCON DEBUT : start of a speed controlled segment, followed by the segment id
     * - TRONCON FIN : end of a speed controlled segment, followed by the segment id
     */
    public void setTypeSpeedAndRadius(String _comment, String _headingOrSpeed) {
        // The order of tests sets precedence. "RADAR" or "ZONE DE DANGER" wins over the segment
        // keywords. FEU ROUGE and CHANTIER are only recognised inside that branch. A comment
        // matching no keyword keeps the field defaults: plain radar, 90 km/h, 1000 m.
        int index = _comment.length() - 3;
        String speedString = MathUtils.getNumberInsideString(_comment);
        
        try {
            // Radars Mobiles & Fixes
            if (_comment.toUpperCase().contains("ZONE DE DANGER") || _comment.toUpperCase().contains("RADAR")) {
                // Traffic Light
                if (_comment.toUpperCase().contains("FEU ROUGE")) {
                    this.type = SpeedPoi.SPEED_POI_TRAFFIC_LIGHT;
                    this.alertRadius = ZONE_RADIUS[0];
                    this.maxSpeed = 20;
                } 
                // Chantier
                else if (_comment.toUpperCase().contains("CHANTIER")) {
                    this.type = SpeedPoi.SPEED_POI_CHANTIER;
                    this.alertRadius = ZONE_RADIUS[0];
                    this.maxSpeed = 20;
                }
                // Radars (Fixe ou mobile)
                else {
                    // Radar
                    this.type = SpeedPoi.SPEED_POI_RADAR;
                    try {
                        if (_comment.toUpperCase().contains("TUNNEL")) {
                            this.maxSpeed = 100;
                        }
                        else {
                            this.maxSpeed = Integer.parseInt(speedString);
                        }
                    }
                    catch (Exception e) {
                        this.isValid = false;
                        // Returning here leaves alertRadius at its previous value and the POI
                        // invalid.
                        return;
                    }
                    // Examples: 130 gives 1000 m, 50 or less gives 300 m, 100 (the tunnel value)
                    // gives 500 m, and 90 or 110 gives 800 m.
                    if (this.maxSpeed == 130) {
                        this.alertRadius = ZONE_RADIUS[3];
                    }
                    else if (this.maxSpeed <= 50) {
                        this.alertRadius = ZONE_RADIUS[0];
                    }
                    else if (this.maxSpeed == 100) {
                        this.alertRadius = ZONE_RADIUS[1];
                    }
                    else {
                        this.alertRadius = ZONE_RADIUS[2];
                    }
                }
            }
                        
            // Speed Radar Segment Start
            else if (_comment.toUpperCase().contains("TRONCON DEBUT")) {
                this.type = SpeedPoi.SPEED_POI_START_RADAR;
                this.alertRadius = ZONE_RADIUS[0];
                this.maxSpeed = 90;
                // [:vitesse moyenne sur le tronçon]
                if (_headingOrSpeed != null) {
                    try {
                        // An unparsable segment speed is ignored and 90 is kept.
                        this.maxSpeed = Integer.parseInt(_headingOrSpeed);
                    }
                    catch (Exception e) {}
                }
                // Segment id
                String speedStringId = _comment.trim().substring(17, 22);
                this.id = Integer.parseInt(speedStringId);
            }
            // Speed Radar Segment Stop
            else if (_comment.toUpperCase().contains("TRONCON FIN")) {
                this.type = SpeedPoi.SPEED_POI_STOP_RADAR;
                this.alertRadius = ZONE_RADIUS[0];
                this.maxSpeed = 90;
                // Segment id
                String speedStringId = _comment.trim().substring(15, 20);
                this.id = Integer.parseInt(speedStringId);
            }
            
            // Position
            if (this.latLng != null) {
                this.isValid = true;
            }
        } catch (Exception e) {
            this.isValid = false;
        }
        
    }
    
    /*
     * Depending of the speed limit of the POI, the alert speed threshold changes.
     */
    public int getAlertSpeedThreshold() {
        // 50 applies to segment start POIs and to any speed missing from RADAR_SPEEDS, e.g. the
        // 100 km/h tunnel speed.
        int alertThreshold = 50;
        if (this.type != SPEED_POI_START_RADAR) {
            for (int i = 0; i < RADAR_SPEEDS.length; i++) {
                if (this.maxSpeed == RADAR_SPEEDS[i]) {
                    alertThreshold = ALERT_SPEED_THRESHOLDS[i];
                }
            }
        }
        return alertThreshold;
    }
    public int getInnerRadius() {
        // 2000 is returned when alertRadius is not one of ZONE_RADIUS, e.g. after setAlertRadius
        // with another value. The default radius of 1000 gives 500.
        int innerRadius = 2000;
        for (int i = 0; i < ZONE_RADIUS.length; i++) {
            if (this.alertRadius == ZONE_RADIUS[i]) {
                innerRadius = ALERT_DISTANCE_THRESHOLDS[i];
                break;
            }
        }
        return innerRadius;
    }

    
    // Getters & Setters
    public int getMaxSpeed() {
        return maxSpeed;
    }
    public void setMaxSpeed(int maxSpeed) {
        this.maxSpeed = maxSpeed;
    }
    public int getAlertRadius() {
        return alertRadius;
    }
    public void setAlertRadius(int alertRadius) {
        this.alertRadius = alertRadius;
    }
    public int getType() {
        return type;
    }
    public void setType(int type) {
        this.type = type;
    }
    public LatLng getLatLng() {
        return latLng;
    }
    public void setLatLng(LatLng latLng) {
        this.latLng = latLng;
    }
    public String getCountry() {
        return country;
    }
    public void setCountry(String country) {
        this.country = country;
    }
    public String getComment() {
        return comment;
    }
    public void setComment(String comment) {
        this.comment = comment;
    }
    public int getId() {
        return id;
    }
    public void setId(int id) {
        this.id = id;
    }
    public int getHeading() {
        return heading;
    }
    public void setHeading(String _heading) {
        if (_heading != null && _heading.length() != 0)  {
            String headingString = _heading.trim();
            try {
                // The decimal separator is forced to '.' so parsing does not depend on the device
                // locale. The (int) cast truncates, e.g. "123.7" gives 123.
                DecimalFormat df = new DecimalFormat();
                DecimalFormatSymbols sfs = new DecimalFormatSymbols();
                sfs.setDecimalSeparator('.');
                df.setDecimalFormatSymbols(sfs);
                this.heading = (int) df.parse(headingString).doubleValue();
            } catch (ParseException e) {
                this.heading = NO_HEADING;
            }
        }
        else {
            this.heading = NO_HEADING;
        }
    }
    
    /*
     * Distance in meters from the given position to the POI, or Double.MAX_VALUE if the POI has no valid location.
     */
    public double computeDistanceInMeters(double latA, double longA) {
        // POIs without a location or flagged invalid measure Double.MAX_VALUE, so every distance
        // filter leaves them out.
        double result = Double.MAX_VALUE;
        
        if (this.latLng != null && this.isValid) {
            double latB = this.latLng.latitude;
            double longB = this.latLng.longitude;
            
            result = SpeedPoi.distanceInMeters(latA, longA, latB, longB);            
        }
        
        return result;
    }

    /**
     * 
     * This routine calculates the distance between two points (given the     
     * latitude/longitude of those points).
     *
     * @param latA the latitude of the first point
     * @param longA the longitude of the first point
     * @param latB the latitude of the second point
     * @param longB the longitude of the second point
     * 
     * @return distance in meters
     */
    public static final double distanceInMeters(double latA, double longA, double latB, double longB) { 
        double theta = longA - longB;
        // Spherical law of cosines: acos of this value is the central angle between the two
        // points.
        double dist = Math.sin(deg2rad(latA)) * Math.sin(deg2rad(latB)) + Math.cos(deg2rad(latA)) * Math.cos(deg2rad(latB)) * Math.cos(deg2rad(theta));
        dist = Math.acos(dist);
        dist = rad2deg(dist);
        // Degrees of arc times 60 give nautical miles, and times 1.1515 give statute miles. The
        // return line turns miles into metres. One degree of latitude gives about 111,189 m.
        dist = dist * 60 * 1.1515;
        
        return (dist * 1.609344 * 1000);

    }

    /**
     * This routine converts decimal degrees to radians.
     *
     * @param deg decimal degrees
     * @return radians
     */
    private static final double deg2rad(double deg) { 
        return (deg * Math.PI / 180.0); 
    } 
    
    /**
     * This routine converts radians to decimal degrees.
     * 
     * @param rad radians
     * @return decimal degrees
     */
    private static final double rad2deg(double rad) { 
        return (rad * 180 / Math.PI); 
    }

    
    /**
     * Initial great-circle bearing from the given position to the POI, in degrees clockwise from
     * north. A POI with no location, or flagged invalid, also yields 0, the same as due north.
     */
    public double computeBearing(double latA, double longA) {
        double bearing = 0.0;
        
        if (this.latLng != null && this.isValid) {
            double latB = this.latLng.latitude;
            double longB = this.latLng.longitude;
            
            double phi1 = Math.toRadians(latA);  //1st coordinate latitude in radians
            double phi2 = Math.toRadians(latB);  //2nd coordinate lat radians
            double delta_lambda = Math.toRadians(longB - longA);  //difference in longitude radians
            
            double y = Math.sin(delta_lambda) * Math.cos(phi2);
            double x = Math.cos(phi1) * Math.sin(phi2) - Math.sin(phi1) * Math.cos(phi2) * Math.cos(delta_lambda);
            
            bearing = Math.toDegrees(Math.atan2(y,x));
            // atan2 gives -180 to 180 degrees; this maps the result to 0 to 360, e.g. -90 becomes
            // 270.
            bearing = (bearing + 360) % 360;
        }
        
        return bearing;
    }
}
