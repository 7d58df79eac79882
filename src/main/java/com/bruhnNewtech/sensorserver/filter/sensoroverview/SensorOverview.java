/*
 * Every document from next is passed on unchanged. A SensorStatus in it first updates the
 * SensorOverviewManager singleton, which all instances share. When that update changed a sensor,
 * an AggregatedState broadcast follows the forwarded document. An optional daemon timer sends the
 * same broadcast periodically until close.
 */
package com.bruhnNewtech.sensorserver.filter.sensoroverview;

import com.bruhnNewtech.commons.util.XMLUtil;
import com.bruhnNewtech.filterbuilder.filter.Filter;
import com.bruhnNewtech.filterbuilder.filter.RequestResponseUtility;

import java.util.Timer;
import java.util.TimerTask;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Keeps the sensor states from the statuses that pass toward previous, and sends the aggregated state toward
 * previous when a status changes a sensor and every configured interval.
 */
public class SensorOverview extends Filter {

    private Timer timer = null;

    @Override
    public void configure(String id, Node config) throws Exception {
        super.configure(id, config);
        // AggregatedStateInterval is optional; without it, aggregated states are sent only when a
        // status changes something.
        Element interval = XMLUtil.getFirstElementByTagName(config, "AggregatedStateInterval");
        if (null != interval) {
            long millis = Long.parseLong(interval.getTextContent().trim());
            timer = new Timer(true);
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    sendAggregatedState();
                }
            }, millis, millis);
        }
    }

    @Override
    public void receiveFromNext(Document doc) {
        boolean changed = false;
        // Only the first SensorStatus in the document is recorded; any further ones pass through
        // unrecorded.
        Element status = XMLUtil.getFirstElementByTagName(doc, "SensorStatus");
        if (null != status) {
            changed = SensorOverviewManager.getInstance().setSensorState(status.getAttribute("filterId"),
                    status.getAttribute("state"), status.hasAttribute("ack") ? status.getAttribute("ack") : null);
        }
        // The status is forwarded before the aggregated state it caused, so receivers see them in
        // that order.
        sendToPrevious(doc);
        // getId stays null until configure has run, so no aggregated state is sent from an
        // unconfigured filter.
        if (changed && null != getId()) {
            sendAggregatedState();
        }
    }

    private void sendAggregatedState() {
        // Each call builds a new Broadcast document named SensorOverview. The manager's
        // AggregatedState element, carrying this filter's id, is appended under its root.
        Document aggregatedDoc = RequestResponseUtility.createBroadcast("SensorOverview");
        aggregatedDoc.getFirstChild().appendChild(
                SensorOverviewManager.getInstance().generateAggregatedState(aggregatedDoc, getId()));
        sendToPrevious(aggregatedDoc);
    }

    @Override
    public void close() {
        if (null != timer) {
            timer.cancel();
        }
    }
}
