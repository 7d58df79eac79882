/*
 * A singleton holds one state and ack entry per configured sensor, filled by initSensorList and
 * updated by setSensorState. The two generate methods read that table into DOM elements: an
 * optional Position, one Sensor element each, and a tree of Group elements built from primary and
 * secondary groups. Every instance method is synchronized on the singleton, so updates from
 * document threads and reads from timer threads do not interleave.
 */
package com.bruhnNewtech.sensorserver.filter.sensoroverview;

import com.bruhnNewtech.sensorserver.filter.gps.gpsstore.GPSStore;
import com.bruhnNewtech.sensorserver.server.ConfigurationProvider;
import com.bruhnNewtech.sensorserver.server.SensorAttributes;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/** The state of every configured sensor, as the overview and the aggregated state show it. */
public class SensorOverviewManager {

    private static final SensorOverviewManager INSTANCE = new SensorOverviewManager();

    /** Sensor states, least severe first. */
    private enum State {
        /**
         * compareTo uses this declaration order, so reordering the constants changes which state a
         * group shows. For example, a group with ACTIVE and OFFLINE sensors shows OFFLINE. Status
         * strings must match these names exactly.
         */
        UNKNOWN, ACTIVE, INACTIVE, OFFLINE, ERROR, ALERT
    }

    /**
     * Only this exact ack value keeps an ERROR or ALERT group unacknowledged; any other non-null
     * ack counts as acknowledged.
     */
    private static final String ACK_NEW = "NEW";

    /**
     * A sensor stays UNKNOWN with no ack until a status for its filterId arrives.
     */
    private static class SensorEntry {
        private final SensorAttributes attributes;
        private State state = State.UNKNOWN;
        private String ack = null;

        SensorEntry(SensorAttributes attributes) {
            this.attributes = attributes;
        }
    }

    /**
     * Insertion order sets the order of Sensor elements and of groups. A repeated filterId
     * replaces the earlier entry but keeps its first position.
     */
    private final Map<String, SensorEntry> sensors = new LinkedHashMap<String, SensorEntry>();
    private boolean initialized = false;

    public static SensorOverviewManager getInstance() {
        return INSTANCE;
    }

    public synchronized boolean isInitialized() {
        return initialized;
    }

    /**
     * Clearing discards every recorded state and ack. Sensors added to ConfigurationProvider after
     * this call stay unknown until it runs again.
     */
    public synchronized void initSensorList() {
        sensors.clear();
        for (SensorAttributes attributes : ConfigurationProvider.getInstance().getSensors()) {
            sensors.put(attributes.getFilterId(), new SensorEntry(attributes));
        }
        initialized = true;
    }

    /** Stores the state and ack (null when none) of a sensor; true when either changed. */
    public synchronized boolean setSensorState(String filterId, String state, String ack) {
        SensorEntry sensor = sensors.get(filterId);
        // A status for a filterId not in the list is ignored and reports no change.
        if (null == sensor) {
            return false;
        }
        // An unknown state string makes valueOf throw IllegalArgumentException before anything is
        // stored.
        State newState = State.valueOf(state);
        // Either part alone counts as a change. For example, ERROR with ack NEW followed by ERROR
        // with no ack returns true.
        boolean changed = newState != sensor.state || !Objects.equals(ack, sensor.ack);
        sensor.state = newState;
        sensor.ack = ack;
        return changed;
    }

    public synchronized Element generateSensorOverview(Document doc, String id, boolean includeAggregatedState) {
        Element overview = doc.createElement("SensorOverview");
        overview.setAttribute("Id", id);
        for (SensorEntry sensor : sensors.values()) {
            // Only position providers are consulted. The first one in configuration order with a
            // stored location gives the single Position, and none is written if no provider has
            // reported yet.
            GPSStore.GPSLocation location = sensor.attributes.isPositionProvider()
                    ? GPSStore.getInstance().getLocation(sensor.attributes.getFilterId()) : null;
            if (null != location) {
                Element position = doc.createElement("Position");
                position.setAttribute("lat", String.valueOf(location.getLat()));
                position.setAttribute("lng", String.valueOf(location.getLng()));
                position.setAttribute("altitude", location.getAltitude());
                position.setAttribute("time", location.getTime());
                overview.appendChild(position);
                break;
            }
        }
        for (SensorEntry sensor : sensors.values()) {
            Element sensorElem = doc.createElement("Sensor");
            sensorElem.setAttribute("filterId", sensor.attributes.getFilterId());
            sensorElem.setAttribute("name", sensor.attributes.getName());
            sensorElem.setAttribute("type", sensor.attributes.getType().name());
            sensorElem.setAttribute("model", sensor.attributes.getModel());
            sensorElem.setAttribute("group", sensor.attributes.getGroup());
            sensorElem.setAttribute("state", sensor.state.name());
            if (null != sensor.ack) {
                sensorElem.setAttribute("ack", sensor.ack);
            }
            overview.appendChild(sensorElem);
        }
        // With the flag set, the AggregatedState is nested inside this SensorOverview element
        // rather than sent separately.
        if (includeAggregatedState) {
            overview.appendChild(generateAggregatedState(doc, id));
        }
        return overview;
    }

    /** One Group per primary group, holding one Group per secondary group of its sensors. */
    public synchronized Element generateAggregatedState(Document doc, String id) {
        Element aggregatedState = doc.createElement("AggregatedState");
        aggregatedState.setAttribute("Id", id);
        // The time is taken on each call, as an ISO-8601 timestamp with the local offset.
        aggregatedState.setAttribute("time", OffsetDateTime.now().toString());
        Map<String, List<SensorEntry>> primaryGroups = new LinkedHashMap<String, List<SensorEntry>>();
        for (SensorEntry sensor : sensors.values()) {
            addToGroup(primaryGroups, sensor.attributes.getGroup(), sensor);
        }
        for (Map.Entry<String, List<SensorEntry>> primaryGroup : primaryGroups.entrySet()) {
            Element primaryElem = createGroup(doc, primaryGroup.getKey(), primaryGroup.getValue());
            Map<String, List<SensorEntry>> secondaryGroups = new LinkedHashMap<String, List<SensorEntry>>();
            for (SensorEntry sensor : primaryGroup.getValue()) {
                // A sensor joins every secondary group it lists, but only inside its own primary
                // group. A secondary name shared by two primary groups therefore appears under
                // each, computed from that group's sensors alone.
                for (String secondaryGroup : sensor.attributes.getSecondaryGroups()) {
                    addToGroup(secondaryGroups, secondaryGroup, sensor);
                }
            }
            for (Map.Entry<String, List<SensorEntry>> secondaryGroup : secondaryGroups.entrySet()) {
                primaryElem.appendChild(createGroup(doc, secondaryGroup.getKey(), secondaryGroup.getValue()));
            }
            aggregatedState.appendChild(primaryElem);
        }
        return aggregatedState;
    }

    /**
     * Lists are created on first use, so every group in the map holds at least one sensor.
     */
    private static void addToGroup(Map<String, List<SensorEntry>> groups, String group, SensorEntry sensor) {
        if (!groups.containsKey(group)) {
            groups.put(group, new ArrayList<SensorEntry>());
        }
        groups.get(group).add(sensor);
    }

    /**
     * A group's state is the most severe state of its sensors; an ERROR or ALERT group is acknowledged unless one
     * of its sensors in that state has a new one.
     */
    private static Element createGroup(Document doc, String name, List<SensorEntry> groupSensors) {
        State state = State.UNKNOWN;
        for (SensorEntry sensor : groupSensors) {
            if (sensor.state.compareTo(state) > 0) {
                state = sensor.state;
            }
        }
        Element group = doc.createElement("Group");
        group.setAttribute("name", name);
        group.setAttribute("state", state.name());
        if (State.ERROR == state || State.ALERT == state) {
            String ack = "ACK";
            for (SensorEntry sensor : groupSensors) {
                // Only sensors already at the group's state count. For example, in an ALERT group,
                // an ALERT sensor with ack ACK and an ERROR sensor with ack NEW give ack ACK.
                if (state == sensor.state && ACK_NEW.equals(sensor.ack)) {
                    ack = ACK_NEW;
                }
            }
            // The ack attribute is written only for ERROR and ALERT groups.
            group.setAttribute("ack", ack);
        }
        return group;
    }
}
