package com.jalnerio.frederic.roadsafetymate.utils;

import android.graphics.Color;

import com.google.android.gms.maps.model.LatLng;

public class MathUtils {
    /**
     * Round a float number according to the given unit.
     *
     * @param originalNumber
     * @param unit
     * @param uplimit        true rounds up, false rounds down
     * @return
     */
    public static double roundNumber(float originalNumber, float unit, boolean uplimit) {
        double result;
        // Floor first, then add one unit when rounding up, so exact multiples still move. With
        // unit 5: 12 gives 10 down and 15 up, but 10 up gives 15.
        double modulo = originalNumber / unit;
        result = Math.floor(modulo) * unit;
        if (uplimit)
            result += unit;

        return result;
    }

    /**
     * Rounds up to the next 5 quotient
     *
     * @param n
     * @return
     */
    public static int roundToFive(int n) {
        // Integer division truncates toward zero. 11 gives 15, 10 stays 10, and a negative like -7
        // gives 0.
        return (n + 4) / 5 * 5;
    }

    /**
     * Calculating the distance between two points
     *
     * @param p1
     * @param p2
     * @return distance in kilometer
     */
    public static final double distanceKm(LatLng p1, LatLng p2) {
        double dist = Double.NaN;
        // Either point null returns NaN.
        if (p1 != null && p2 != null) {
            double lat1 = p1.latitude;
            double lon1 = p1.longitude;
            double lat2 = p2.latitude;
            double lon2 = p2.longitude;
            double theta = lon1 - lon2;
            // Spherical law of cosines gives the central angle. Degrees × 60 gives nautical miles,
            // × 1.1515 statute miles, × 1.609344 km, so 1° of arc is about 111.2 km.
            // Rounding can push the cosine just above 1 for the same point; it is kept at 1 (0 km).
            dist = Math.acos(Math.min(1.0, Math.sin(deg2rad(lat1))
                    * Math.sin(deg2rad(lat2))
                    + Math.cos(deg2rad(lat1))
                    * Math.cos(deg2rad(lat2))
                    * Math.cos(deg2rad(theta))));
            dist = rad2deg(dist);
            dist = dist * 60 * 1.1515;
            dist = dist * 1.609344;  // kilometer
        }

        return dist;
    }


    /**
     * Returns the bearing in degrees between two points on Earth.
     *
     * @param current Current LatLng of the first point.
     * @param target  Target LatLng of the second point.
     * @return Bearing between the two points in degrees. A value of 0 means due
     * north.
     */
    public static double bearing(LatLng current, LatLng target) {
        double longitude1 = current.longitude;
        double latitude1 = Math.toRadians(current.latitude);
        double longitude2 = target.longitude;
        double latitude2 = Math.toRadians(target.latitude);
        double longDiff = Math.toRadians(longitude2 - longitude1);
        double y = Math.sin(longDiff) * Math.cos(latitude2);
        double x = Math.cos(latitude1) * Math.sin(latitude2) - Math.sin(latitude1)
                * Math.cos(latitude2) * Math.cos(longDiff);
        // atan2 returns -180..180. Adding 360 then taking % 360 maps the result to [0, 360), e.g.
        // -90 becomes 270.
        return (Math.toDegrees(Math.atan2(y, x)) + 360) % 360;
    }


    private static final double deg2rad(double deg) {
        return (deg * Math.PI / 180.0);
    }

    private static final double rad2deg(double rad) {
        return (rad * 180.0 / Math.PI);
    }

    /**
     * Hand-rolled parser. "-1.25" gives -1.25 and "1.5e-2" gives 0.015. Digits accumulate in a
     * long (the decimals' divisor in a double), enough for what Double.toString writes. An empty
     * string throws at the first charAt.
     */
    public static float parseFloat(String f) {
        int len = f.length();
        int pos = 0;
        float ret;
        boolean neg;
        long part;

        // Figure out if it's a NaN value or not.
        if (f.charAt(pos) == 'N') {
            ret = Float.NaN;
        } else {

            // Skips leading characters that are not a digit (48..57), '-' (45) or '.' (46).
            while (pos < len && (f.charAt(pos) < 48 || f.charAt(pos) > 57) && f.charAt(pos) != 45 && f.charAt(pos) != 46) {
                pos++;
            }

            // Figure out the sign, if any
            neg = false;
            if (f.charAt(pos) == 45) {
                neg = true;
                pos++;
            }

            // Get the integral portion of the value
            part = 0;
            while (pos < len && f.charAt(pos) <= 57 && f.charAt(pos) >= 48) {
                part *= 10;
                part += f.charAt(pos) - 48;
                pos++;
            }

            if (neg)
                ret = -1 * part;
            else
                ret = part;

            if (pos < len && f.charAt(pos) == '.') {
                pos++;
                double mul = 1;
                part = 0;
                while (pos < len && f.charAt(pos) <= '9' && f.charAt(pos) >= '0') {
                    part *= 10;
                    part += f.charAt(pos) - '0';
                    mul *= 10;
                    pos++;
                }
                // The fraction takes the sign of the whole number, so "-0.5" gives -0.5 even
                // though the integral part is 0.
                if (neg)
                    ret -= part / (float) mul;
                else
                    ret += part / (float) mul;
            }

            if (pos < len && (f.charAt(pos) == 'e' || f.charAt(pos) == 'E')) {
                pos++;
                if (f.charAt(pos) == '-')
                    neg = true;
                else
                    neg = false;
                // Only a sign is skipped: an unsigned exponent starts with its first digit.
                if (f.charAt(pos) == '-' || f.charAt(pos) == '+')
                    pos++;
                part = 0;
                while (pos < len && f.charAt(pos) <= '9' && f.charAt(pos) >= '0') {
                    part *= 10;
                    part += f.charAt(pos) - '0';
                    pos++;
                }
                if (neg)
                    ret = ret / (float) Math.pow(10, part);
                else
                    ret = ret * (float) Math.pow(10, part);
            }
        }
        return ret;
    }


    /**
     * Proportion 0..1 is placed along the array, and each colour is weighted by 1 minus its
     * distance to that point. Three colours at 0.25 give p=0.5, half of colours[0] plus half of
     * colours[1]. Alpha is dropped and truncation may lose 1 per channel.
     */
    public static int interpolateColor(int[] colors, double proportion) {
        int rTotal = 0;
        int gTotal = 0;
        int bTotal = 0;
        double p = (proportion) * (colors.length - 1);
        for (int i = 0; i < colors.length; i++) {
            double iRatio = Math.max(1 - Math.abs(p - i), 0);
            rTotal += (int) (Color.red(colors[i]) * iRatio);
            gTotal += (int) (Color.green(colors[i]) * iRatio);
            bTotal += (int) (Color.blue(colors[i]) * iRatio);
        }
        return Color.rgb(rTotal, gTotal, bTotal);
    }

    /**
     * Return the number of samples in the scope of a given  period of time.
     * If the number of samples is 0 or Integer.MAX_VALUE, 1 will be returned.
     *
     * @param periodInMs
     * @param samplingTimeInMs
     * @return
     */
    public static int getNumberOfSamplesInPeriod(double periodInMs, double samplingTimeInMs) {

        // Example: 1000 ms at 20 ms gives 50. 5 ms at 20 ms rounds to 0 and is raised to 1.
        int nbSamples = (int) (Math.round(periodInMs / samplingTimeInMs));

        if (nbSamples == 0 || nbSamples == Integer.MAX_VALUE)
            nbSamples = 1;
        return nbSamples;
    }

    /**
     * Return any number inside the given string
     *
     * @param _text
     * @return
     */
    public static String getNumberInsideString(String _text) {
        String number = "";
        try {
            // Removes every non-digit and joins what remains. "a1.5b2" gives "152", losing signs
            // and decimal points. No digits gives "".
            number = _text.replaceAll("\\D+", "");
        } catch (Exception e) {

        }
        return number;
    }

    /**
     * Check if heading is located inside the range in degree
     *
     * @param _poiHeading
     * @param _vehiculeHeading
     * @param _degRange
     * @return
     */
    public static boolean isHeadingInside(int _poiHeading, int _vehiculeHeading, int _degRange) {
        boolean headingInside = false;

        int deltaHeading = getDeltaHeading(_poiHeading, _vehiculeHeading);

        // The range is inclusive on both sides. A range of 30 accepts vehicle headings within ±30°
        // of the POI heading.
        if (deltaHeading <= _degRange) {
            headingInside = true;
        }
        return headingInside;
    }

    /**
     * Get the delta heading in degree between the two given headings
     *
     * @param _poiHeading
     * @param _vehiculeHeading
     * @return
     */
    public static int getDeltaHeading(int _poiHeading, int _vehiculeHeading) {
        // Expects headings in 0..360 and returns 0..180. For 350 and 10 the raw difference is 340,
        // which becomes 20.
        int deltaHeading = Math.abs(_poiHeading - _vehiculeHeading);
        if (deltaHeading > 180) {
            deltaHeading = 360 - deltaHeading;
        }
        return deltaHeading;
    }


    /**
     * Get the signed delta heading in degree between the two given headings.
     * The sign indicates whether the POI heading point to the right of the vehicle or to the left.
     *
     * @param _poiHeading
     * @param _vehiculeHeading
     * @return
     */
    public static int getSignedDeltaHeading(int _poiHeading, int _vehiculeHeading) {
        // Positive when the POI heading is clockwise of the vehicle. POI 10 and vehicle 350 give
        // -340, corrected to +20. A difference of exactly 180 stays +180.
        int deltaHeading = (_poiHeading - _vehiculeHeading);

        if (deltaHeading < -180) {
            deltaHeading = deltaHeading + 360;
        } else if (deltaHeading > 180) {
            deltaHeading = deltaHeading - 360;
        }

        return deltaHeading;
    }

}
