/*
 * A singleton list of sensors in the order they were added, read by
 * SensorOverviewManager.initSensorList. Duplicates are kept, and getSensors returns the list
 * itself, not a copy.
 */
package com.bruhnNewtech.sensorserver.server;

import java.util.ArrayList;
import java.util.List;

public class ConfigurationProvider {

    private static final ConfigurationProvider INSTANCE = new ConfigurationProvider();

    private final List<SensorAttributes> sensors = new ArrayList<SensorAttributes>();

    public static ConfigurationProvider getInstance() {
        return INSTANCE;
    }

    public void addSensor(SensorAttributes sensor) {
        sensors.add(sensor);
    }

    /** The sensors in the order added. */
    public List<SensorAttributes> getSensors() {
        return sensors;
    }
}
