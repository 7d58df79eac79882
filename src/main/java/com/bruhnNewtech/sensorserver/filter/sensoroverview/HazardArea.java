/*
 * Turns an MGRS grid reference into a point with the NGA mgrs library, then prints its absolute
 * latitude and longitude zero-padded, with the hemisphere letters taken from the signs.
 */
package com.bruhnNewtech.sensorserver.filter.sensoroverview;

import java.text.ParseException;
import java.util.Locale;

import mil.nga.grid.features.Point;
import mil.nga.mgrs.MGRS;

public class HazardArea {

    /** An MGRS location, e.g. 32UNG100100, in the GPS location form: 55.136568N009.156860E. */
    public String convertLocation(String mgrs) {
        Point point = null;
        try {
            point = MGRS.parse(mgrs).toPoint();
        } catch (ParseException e) {
            // The checked ParseException is rethrown as an unchecked IllegalArgumentException, so
            // a caller that does not catch it stops at the first bad reference.
            throw new IllegalArgumentException("Not an MGRS location: " + mgrs, e);
        }
        // Widths 9 and 10 with six decimals give two and three integer digits. For example,
        // latitude -5.5 gives 05.500000S and longitude 12.25 gives 012.250000E. Locale.ROOT keeps
        // the decimal separator a dot, which is the separator GPSStore's pattern expects.
        return String.format(Locale.ROOT, "%09.6f%s%010.6f%s", Math.abs(point.getLatitude()),
                point.getLatitude() < 0 ? "S" : "N", Math.abs(point.getLongitude()), point.getLongitude() < 0 ? "W" : "E");
    }
}
