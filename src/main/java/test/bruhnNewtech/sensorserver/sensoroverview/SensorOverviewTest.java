/*
 * Exercises the sensor overview filter end to end, with all state held in singletons that persist
 * across tests. A class-level setup registers four sensors in the shared ConfigurationProvider.
 * Before each test a fresh SensorOverview becomes the filter under test, after the
 * SensorOverviewManager's sensor list has been built. overviewTest sends recorded sensor events
 * through the pipeline, pauses, builds an overview broadcast from the manager and compares it with
 * reference XML for the error, inactive and active event sets. The other tests check GPSStore
 * coordinate parsing, rejection of an unknown sensor, and a hand-run split of a position string.
 */
package test.bruhnNewtech.sensorserver.sensoroverview;

import com.bruhnNewtech.commons.exception.XMLParseException;
import com.bruhnNewtech.commons.util.FileUtil;
import com.bruhnNewtech.commons.util.XMLUtil;
import com.bruhnNewtech.filterbuilder.filter.Filter;
import com.bruhnNewtech.filterbuilder.filter.RequestResponseUtility;
import com.bruhnNewtech.filterbuilder.testutils.BasicTestFilter;
import com.bruhnNewtech.sensorserver.filter.gps.gpsstore.GPSStore;
import com.bruhnNewtech.sensorserver.filter.sensoroverview.SensorOverview;
import com.bruhnNewtech.sensorserver.filter.sensoroverview.SensorOverviewManager;
import com.bruhnNewtech.sensorserver.server.ConfigurationProvider;
import com.bruhnNewtech.sensorserver.server.SensorAttributes;
import com.bruhnNewtech.sensorserver.server.SensorType;
import com.bruhnNewtech.testutils.DocumentComparisonUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathFactory;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class SensorOverviewTest extends BasicTestFilter {

    /**
     * Group assigned to every sensor registered in this class, including the extra GPS sensor
     * added inside overviewTest.
     */
    private static final String GROUP_VEHICLE = "Vehicle";
    private final static String NMEA_ANALYZER_FILTERID = "NMEAAnalyzer";
    // This is stored as the user will try to enter it, i.e. normal degrees with
    // decimals.
    private final static String NMEA_ANALYZER_POSITION = "55.469067N009.234833E";
    /**
     * Timestamp passed to GPSStore with each position; it carries a +01:00 zone offset.
     */
    private final static String NMEA_ANALYZER_TIME = "2007-10-30T13:00:00+01:00";

    /**
     * Reference file names; compareWithRef resolves them through getReferenceFile with an empty
     * suffix.
     */
    private static final String INACTIVE_OVERVIEW = "inactive_overview";
    private static final String ERROR_OVERVIEW = "error_overview";
    private static final String ACTIVE_OVERVIEW = "active_overview";
    
    /**
     * Event names handed to sendEvent, grouped by sensor and by the state the reference overview
     * expects afterwards.
     */
    private static final String OVERVIEW_FT702_ERROR = "overview_ft702_error_ack";
    private static final String OVERVIEW_FT702_INACTIVE = "overview_ft702_inactive";
    private static final String OVERVIEW_FT702_ACTIVE = "overview_ft702_active";
    private static final String OVERVIEW_NMEA_ACTIVE = "overview_nmea_active";
    private static final String OVERVIEW_RAIDXP_CHEM_ERROR = "overview_raidxp_chem_error_ack";
    private static final String OVERVIEW_RAIDXP_NUC_ERROR = "overview_raidxp_nuc_error_ack";
    private static final String OVERVIEW_RAIDXP_CHEM_INACTIVE = "overview_raidxp_chem_inactive";
    private static final String OVERVIEW_RAIDXP_NUC_INACTIVE = "overview_raidxp_nuc_inactive";
    private static final String OVERVIEW_RAIDXP_CHEM_ACTIVE = "overview_raidxp_chem_active";
    private static final String OVERVIEW_RAIDXP_NUC_ACTIVE = "overview_raidxp_nuc_active";
    
    

    private final static String HAZARD_MESSAGE = "hazard.inp";
    /**
     * Used both as the broadcast name and as the name passed to generateSensorOverview, so the
     * overview element and its envelope agree.
     */
    private static final String OVERVIEW_MESSAGE = "SensorOverview";

    private static XPath xPath = null;
    /**
     * Patterns of nodes that DocumentComparisonUtil skips; built once per class and shared by
     * every comparison.
     */
    private static ArrayList<String> ignoreList = null;

    private Filter filterUnderTest = null;

    @BeforeClass
    public final static void initTestClass() throws Exception {

        xPath = XPathFactory.newInstance().newXPath();

        // initialize XPath commands to be ignored

        ignoreList = new ArrayList<String>();
        // Id attributes and schema namespace declarations are excluded, so documents that differ
        // only there still compare equal.
        ignoreList.add(".*/@Id");
        ignoreList.add(".*/@xsi:noNamespaceSchemaLocation");
        ignoreList.add(".*/@xmlns:xsi");

        // The GPS sensor is the only one in this setup created with the last constructor flag set
        // to true.
        SensorAttributes gpsSensor = new SensorAttributes(NMEA_ANALYZER_FILTERID, "GPS", SensorType.GPS, "NMEA", true);
        gpsSensor.setGroup(GROUP_VEHICLE);

        // Registration happens before any test runs, so the initSensorList call in initTest sees
        // all four sensors.
        ConfigurationProvider.getInstance().addSensor(gpsSensor);

        SensorAttributes metSensor = new SensorAttributes("FT702Analyzer", "MET", SensorType.MET, "FT702", false);
        metSensor.setGroup(GROUP_VEHICLE);
        ConfigurationProvider.getInstance().addSensor(metSensor);

        SensorAttributes raidxp_rad_Sensor = new SensorAttributes("RAIDXPNucAnalyzer", "RAID-XP RAD", SensorType.NUC,
                "RAID-XP", false);
        raidxp_rad_Sensor.setGroup(GROUP_VEHICLE);
        ConfigurationProvider.getInstance().addSensor(raidxp_rad_Sensor);
        
        SensorAttributes raidxp_chem_sensor = new SensorAttributes("RAIDXPChemAnalyzer", "RAID-XP CHEM", SensorType.CHEM,
                "RAID-XP", false);
        raidxp_chem_sensor.setGroup(GROUP_VEHICLE);
        ConfigurationProvider.getInstance().addSensor(raidxp_chem_sensor);
    }

    @Before
    public final void initTest() throws Exception {

        // The manager is a singleton, so its sensor list is built only the first time; later tests
        // reuse it.
        if (!SensorOverviewManager.getInstance().isInitialized()) {
            SensorOverviewManager.getInstance().initSensorList();
        }
        // A new filter per test; setFilterToBeTested hands it to the base class, which routes
        // sendEvent calls to it.
        filterUnderTest = new SensorOverview();

        setFilterToBeTested(filterUnderTest);

    }

    @After
    public final void finalizeTest() throws Exception {

        // Releases the pipes opened by the base class so the next test starts with a new filter.
        closePipes();

    }

    /**
     * Builds a broadcast document and asks the manager for an overview element created within that
     * same document, then appends it under the root's first child; if the manager returns null,
     * the bare broadcast is returned.
     */
    public Document getOverviewDocument() {
        Document overviewDoc = RequestResponseUtility.createBroadcast(OVERVIEW_MESSAGE);

        Element sensorOverviewElem = SensorOverviewManager.getInstance().generateSensorOverview(overviewDoc,
                OVERVIEW_MESSAGE, false);
        if (null != sensorOverviewElem) {
            overviewDoc.getFirstChild().appendChild(sensorOverviewElem);

        }
        return overviewDoc;
    }

    /**
     * Returns null when the file cannot be read or its XML fails to parse.
     */
    public Document getHazardArea(File source) {
        Document hazardAreaDoc = null;
        String filePayload = null;
        try {
            filePayload = FileUtil.getFileContentsAsString(source);
        } catch (IOException e) {

        }
        if (null != filePayload) {
            // Text before the first "<?" is dropped; if no "<?" is present, indexOf gives -1 and
            // substring throws StringIndexOutOfBoundsException.
            String xmlPayload = filePayload.substring(filePayload.indexOf("<?"));
            // The token is rewritten to a form without colons before parsing.
            xmlPayload = xmlPayload.replace("NWT:NON:PERSISTENT:SET", "NWTNONPERSISTENTSET");
            try {
                hazardAreaDoc = XMLUtil.parseDocument(xmlPayload);
            } catch (XMLParseException e) {
                e.printStackTrace();
            }
        }
        return hazardAreaDoc;
    }

    public void compareWithRef(String testName, Document resultDocument, boolean printResult) throws Exception {

        Document referenceDocument = XMLUtil.parseDocument(getReferenceFile(testName, ""));

        /*
         * XML serialize the document to a String and parse this again to go around a problem with some DOM
         * representations.
         */
        Document resDocument = XMLUtil.parseDocument(XMLUtil.convertDomToString(resultDocument, true, true));

        if (printResult) {
            System.out.println(String.format("======== %1$s RESULT DOCUMENT ========", testName));
            System.out.println(XMLUtil.convertDomToString(resultDocument, true, true));

            System.out.println(String.format("======== %1$s REFERENCE DOCUMENT ========", testName));
            System.out.println(XMLUtil.convertDomToString(referenceDocument, true, true));

        }

        // Nodes matched by ignoreList are left out of the comparison.
        DocumentComparisonUtil.compareDocuments(referenceDocument, resDocument, ignoreList, true);
    }

    @Test
    public void overviewTest() throws Exception {
        startTest();
        // This first overview is replaced at the next read, after the events have been sent.
        Document overViewDoc = getOverviewDocument();
        sendEvent(OVERVIEW_FT702_ERROR, Direction.NEXT);
        sendEvent(OVERVIEW_RAIDXP_CHEM_ERROR, Direction.NEXT);
        sendEvent(OVERVIEW_RAIDXP_NUC_ERROR, Direction.NEXT);
        // The pause lets the sent events reach the manager before the overview is read.
        Thread.sleep(500);

        overViewDoc = getOverviewDocument();
        compareWithRef(ERROR_OVERVIEW, overViewDoc, false);

        // The NMEA analyzer gets a position before the inactive reference is checked, so that
        // snapshot includes it.
        GPSStore.getInstance().setLocationString(NMEA_ANALYZER_POSITION, NMEA_ANALYZER_TIME, "", NMEA_ANALYZER_FILTERID);

        sendEvent(OVERVIEW_FT702_INACTIVE, Direction.NEXT);
        sendEvent(OVERVIEW_RAIDXP_CHEM_INACTIVE, Direction.NEXT);
        sendEvent(OVERVIEW_RAIDXP_NUC_INACTIVE, Direction.NEXT);
        Thread.sleep(500);
        
        overViewDoc = getOverviewDocument();
        compareWithRef(INACTIVE_OVERVIEW, overViewDoc, false);
        
        
        // The GPS sensor only receives an active event; it has no error or inactive event.
        sendEvent(OVERVIEW_NMEA_ACTIVE, Direction.NEXT);
        sendEvent(OVERVIEW_FT702_ACTIVE, Direction.NEXT);
        sendEvent(OVERVIEW_RAIDXP_CHEM_ACTIVE, Direction.NEXT);
        sendEvent(OVERVIEW_RAIDXP_NUC_ACTIVE, Direction.NEXT);
        Thread.sleep(500);
        
        overViewDoc = getOverviewDocument();
        compareWithRef(ACTIVE_OVERVIEW, overViewDoc, false);

        // a second position provider: the overview still shows one position
        SensorAttributes robotGps = new SensorAttributes("RobotGPS", "Robot GPS", SensorType.GPS, "NMEA", true);
        robotGps.setGroup(GROUP_VEHICLE);
        ConfigurationProvider.getInstance().addSensor(robotGps);
        // The list is rebuilt so the newly registered sensor takes part in the overview.
        SensorOverviewManager.getInstance().initSensorList();
        GPSStore.getInstance().setLocationString("12.500000S003.250000W", NMEA_ANALYZER_TIME, "", "RobotGPS");
        // Exactly one Position element is expected even though two GPS sensors now have stored
        // locations.
        Assert.assertEquals(1, getOverviewDocument().getElementsByTagName("Position").getLength());

    }

    @Test
    public void locationRulesTest() {
        // S and W make the values negative: "12.500000S" gives -12.5 and "003.250000W" gives
        // -3.25, checked with zero tolerance.
        GPSStore.getInstance().setLocationString("12.500000S003.250000W", NMEA_ANALYZER_TIME, "", "SouthWestGPS");
        Assert.assertEquals(-12.5, GPSStore.getInstance().getLocation("SouthWestGPS").getLat(), 0);
        Assert.assertEquals(-3.25, GPSStore.getInstance().getLocation("SouthWestGPS").getLng(), 0);
        // A string with only the latitude part leaves no stored location, so getLocation returns
        // null.
        GPSStore.getInstance().setLocationString("55.469067N", NMEA_ANALYZER_TIME, "", "BadGPS");
        Assert.assertNull(GPSStore.getInstance().getLocation("BadGPS"));
    }

    @Test
    public void unknownSensorTest() {
        // setSensorState reports false for a filter id that was never registered.
        Assert.assertFalse(SensorOverviewManager.getInstance().setSensorState("UnknownAnalyzer", "ACTIVE", null));
    }

    @Test
    public void splitPosTest() throws Exception {
        // Digits, a dot, digits, then N or S, then digits, a dot, digits and E or W; the constant
        // "55.469067N009.234833E" matches.
        String regExp = "[0-9]+[.][0-9]+[NS][0-9]+[.][0-9]+[EW]";

        if (NMEA_ANALYZER_POSITION.matches(regExp)) {
            String[] posParts = null;
            if (NMEA_ANALYZER_POSITION.contains("N")) {
                // Splitting on "N" gives "55.469067" and "009.234833E".
                posParts = NMEA_ANALYZER_POSITION.split("N");
            } else {
                posParts = NMEA_ANALYZER_POSITION.split("N");
            }

            double latFactor = 1;
            // N keeps the latitude positive; any other case negates it.
            if (NMEA_ANALYZER_POSITION.contains("N")) {
                latFactor = 1;
            } else {
                latFactor = -1;
            }

            double lngFactor = 1;
            // The longitude part still ends in E or W here, which decides its sign before the
            // letter is removed.
            if (posParts[1].contains("E")) {
                lngFactor = 1;
            } else {
                lngFactor = -1;
            }
            // removing the E/W indication
            posParts[1] = posParts[1].substring(0, posParts[1].length() - 1);

            String latStr = posParts[0];
            String lngStr = posParts[1];

            // With the constant, lat is 55.469067 and lng parses from "009.234833" to 9.234833,
            // both with factor 1.
            double lat = Double.parseDouble(latStr) * latFactor;
            double lng = Double.parseDouble(lngStr) * lngFactor;

        }
    }
}
