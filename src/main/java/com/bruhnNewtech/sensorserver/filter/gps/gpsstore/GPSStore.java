package com.bruhnNewtech.sensorserver.filter.gps.gpsstore;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The latest location of each GPS, by filterId. */
public class GPSStore {

    private static final GPSStore INSTANCE = new GPSStore();
    /**
     * The whole string must match: a decimal point in both numbers, upper-case hemisphere letters,
     * and no sign or spaces. For example, 55N009E is rejected.
     */
    private static final String LOCATION_FORMAT = "[0-9]+[.][0-9]+[NS][0-9]+[.][0-9]+[EW]";

    /**
     * A null filterId throws on put, since this map rejects null keys.
     */
    private final Map<String, GPSLocation> locations = new ConcurrentHashMap<String, GPSLocation>();

    public static GPSStore getInstance() {
        return INSTANCE;
    }

    /**
     * Stores a location in the form the user types, e.g. 55.469067N009.234833E; S and W give negative values.
     * A location not of that form is not stored.
     */
    public void setLocationString(String location, String time, String altitude, String filterId) {
        if (location.matches(LOCATION_FORMAT)) {
            // With exactly one N or S, the split gives "55.469067" and "009.234833E". The trailing
            // letter is cut before parsing, giving 9.234833.
            String[] posParts = location.split("[NS]");
            double lat = Double.parseDouble(posParts[0]) * (location.contains("N") ? 1 : -1);
            double lng = Double.parseDouble(posParts[1].substring(0, posParts[1].length() - 1))
                    * (location.endsWith("E") ? 1 : -1);
            // A newer location replaces the one stored for that filterId.
            locations.put(filterId, new GPSLocation(lat, lng, altitude, time));
        }
    }

    /** The stored location of that GPS, or null. */
    public GPSLocation getLocation(String filterId) {
        return locations.get(filterId);
    }

    public static class GPSLocation {

        private final double lat;
        private final double lng;
        private final String altitude;
        private final String time;

        GPSLocation(double lat, double lng, String altitude, String time) {
            this.lat = lat;
            this.lng = lng;
            this.altitude = altitude;
            this.time = time;
        }

        public double getLat() {
            return lat;
        }

        public double getLng() {
            return lng;
        }

        public String getAltitude() {
            return altitude;
        }

        public String getTime() {
            return time;
        }
    }
}
