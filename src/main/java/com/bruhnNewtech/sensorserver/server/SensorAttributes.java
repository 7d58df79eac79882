/*
 * The identity fields are fixed at construction. The primary group is assigned later, and
 * secondary groups can only be appended; SensorOverviewManager builds its Group tree from both.
 */
package com.bruhnNewtech.sensorserver.server;

import java.util.ArrayList;
import java.util.List;

/**
 * A sensor as the server's configuration knows it. The position provider is the GPS whose location is the
 * position shown in the sensor overview.
 */
public class SensorAttributes {

    private final String filterId;
    private final String name;
    private final SensorType type;
    private final String model;
    private final boolean positionProvider;
    /**
     * This is null until setGroup is called.
     */
    private String group = null;
    /**
     * Insertion order becomes the order of secondary Group elements. A repeated name adds the
     * sensor twice to that group's list, which leaves the group's state unchanged.
     */
    private final List<String> secondaryGroups = new ArrayList<String>();

    public SensorAttributes(String filterId, String name, SensorType type, String model, boolean positionProvider) {
        this.filterId = filterId;
        this.name = name;
        this.type = type;
        this.model = model;
        this.positionProvider = positionProvider;
    }

    public String getFilterId() {
        return filterId;
    }

    public String getName() {
        return name;
    }

    public SensorType getType() {
        return type;
    }

    public String getModel() {
        return model;
    }

    public boolean isPositionProvider() {
        return positionProvider;
    }

    /** The primary group. */
    public String getGroup() {
        return group;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    /**
     * The live list is returned, so changes through it affect later aggregated states.
     */
    public List<String> getSecondaryGroups() {
        return secondaryGroups;
    }

    public void addSecondaryGroup(String secondaryGroup) {
        secondaryGroups.add(secondaryGroup);
    }
}
