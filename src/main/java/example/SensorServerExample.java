/*
 * All sensors are registered before initSensorList, because the manager reads the configuration
 * list only then. Both filters deliver to one printer filter. Status files are pushed through the
 * overview synchronously on the main thread, while hazard files arrive on the filter's timer
 * thread during the wait on standard input.
 */
package example;

import com.bruhnNewtech.commons.exception.XMLException;
import com.bruhnNewtech.commons.util.XMLUtil;
import com.bruhnNewtech.filterbuilder.filter.Filter;
import com.bruhnNewtech.filterbuilder.filter.RequestResponseUtility;
import com.bruhnNewtech.sensorserver.filter.sensoroverview.HazardAreaFileConnectionFilter;
import com.bruhnNewtech.sensorserver.filter.sensoroverview.SensorOverview;
import com.bruhnNewtech.sensorserver.filter.sensoroverview.SensorOverviewManager;
import com.bruhnNewtech.sensorserver.server.ConfigurationProvider;
import com.bruhnNewtech.sensorserver.server.SensorAttributes;
import com.bruhnNewtech.sensorserver.server.SensorType;

import java.io.File;

import org.w3c.dom.Document;

/**
 * Does the sensor server's part for the two filters: registers a few sensors, configures SensorOverview from
 * args[0] and HazardAreaFileConnectionFilter from args[1], hands every further argument (a sensor status file) to
 * the overview from next, and prints what the filters send toward previous until standard input ends; then prints
 * the sensor overview.
 */
public class SensorServerExample {

    public static void main(String[] args) throws Exception {
        // The GPS is the only position provider and gets no extra secondary group, so it belongs
        // to Vehicle and System only.
        addSensor(new SensorAttributes("WST6000CGPSAnalyzer", "Vehicle GPS", SensorType.GPS, "NMEA", true), null);
        addSensor(new SensorAttributes("E2MAnalyzer", "E2M", SensorType.CHEM, "E2M", false), "Chem");
        addSensor(new SensorAttributes("BrukerSVG2Analyzer", "SVG-2", SensorType.NUC, "SVG-2", false), "Rad");
        // This must follow every addSensor call; an empty list would make every status count as
        // unknown and be ignored.
        SensorOverviewManager.getInstance().initSensorList();

        // Filters call the previous filter's receiveFromNext, so overriding it alone is enough to
        // catch everything sent toward previous.
        Filter printer = new Filter() {
            @Override
            public void receiveFromNext(Document doc) {
                try {
                    // Output is printed without indentation and without an XML declaration.
                    System.out.println(XMLUtil.convertDomToString(doc, false, true));
                } catch (XMLException e) {
                    e.printStackTrace();
                }
            }
        };
        SensorOverview overview = new SensorOverview();
        // Each configuration file's root element is passed as the config node; the id given here
        // becomes the Id of every AggregatedState.
        overview.configure("SensorOverview", XMLUtil.parseDocument(new File(args[0])).getDocumentElement());
        overview.setPrevious(printer);
        HazardAreaFileConnectionFilter hazardAreas = new HazardAreaFileConnectionFilter();
        hazardAreas.configure("HazardAreaFileConnectionFilter",
                XMLUtil.parseDocument(new File(args[1])).getDocumentElement());
        hazardAreas.setPrevious(printer);

        for (int idx = 2; idx < args.length; idx++) {
            // A status that changes a sensor prints twice: first the status itself, then an
            // AggregatedState.
            overview.receiveFromNext(XMLUtil.parseDocument(new File(args[idx])));
        }
        // Meanwhile, both daemon timers keep polling and broadcasting.
        while (-1 != System.in.read()) {
            // runs until standard input ends
        }

        Document overviewDoc = RequestResponseUtility.createBroadcast("SensorOverview");
        overviewDoc.getFirstChild().appendChild(
                SensorOverviewManager.getInstance().generateSensorOverview(overviewDoc, overview.getId(), true));
        printer.receiveFromNext(overviewDoc);
        // Cancelling the timers stops further output; being daemon threads, they would not block
        // JVM exit anyway.
        overview.close();
        hazardAreas.close();
    }

    /**
     * Every sensor gets primary group Vehicle and secondary group System, plus the optional one.
     * For example, E2M ends up in System and Chem.
     */
    private static void addSensor(SensorAttributes sensor, String secondaryGroup) {
        sensor.setGroup("Vehicle");
        sensor.addSecondaryGroup("System");
        if (null != secondaryGroup) {
            sensor.addSecondaryGroup(secondaryGroup);
        }
        ConfigurationProvider.getInstance().addSensor(sensor);
    }
}
