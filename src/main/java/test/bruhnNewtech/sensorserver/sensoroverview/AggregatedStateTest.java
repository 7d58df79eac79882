/*
 * Tests a SensorOverview filter through the BasicTestFilter harness by sending sensor events in on
 * the NEXT side and checking the documents that come out on PREVIOUS against stored references.
 * Class setup registers eight sensors with the ConfigurationProvider singleton, each with a
 * primary group and, for vehicle sensors, secondary groups. Before each test the
 * SensorOverviewManager singleton is initialized once, and a new filter is built from the Config
 * element of aggregatedconfig.xml. Each step sends an event, waits, compares, and then clears both
 * document lists, so the next wait and comparison see only documents produced after that point.
 */
package test.bruhnNewtech.sensorserver.sensoroverview;

import com.bruhnNewtech.commons.exception.XMLException;
import com.bruhnNewtech.commons.exception.XMLParseException;
import com.bruhnNewtech.commons.util.XMLUtil;
import com.bruhnNewtech.filterbuilder.filter.Filter;
import com.bruhnNewtech.filterbuilder.filter.RequestResponseUtility;
import com.bruhnNewtech.filterbuilder.testutils.BasicTestFilter;
import com.bruhnNewtech.sensorserver.filter.sensoroverview.SensorOverview;
import com.bruhnNewtech.sensorserver.filter.sensoroverview.SensorOverviewManager;
import com.bruhnNewtech.sensorserver.server.ConfigurationProvider;
import com.bruhnNewtech.sensorserver.server.SensorAttributes;
import com.bruhnNewtech.sensorserver.server.SensorType;
import com.bruhnNewtech.testutils.DocumentComparisonUtil;

import java.io.File;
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
import org.w3c.dom.Node;

public class AggregatedStateTest extends BasicTestFilter {
	
	/**
	 * Read from the harness input directory by getConfigNode; only its first Config element is
	 * given to the filter.
	 */
	private static final String AGGREGATED_CONFIG = "aggregatedconfig.xml";
	
	/**
	 * Primary groups, set with setGroup; every registered sensor gets exactly one of these two.
	 */
	private static final String PRIMARY_GROUP_ROBOT = "Robot";
	private static final String PRIMARY_GROUP_VEHICLE = "Vehicle";
	
	/**
	 * Secondary groups, added with addSecondaryGroup; all six vehicle sensors get System, and all
	 * but the GPS sensor also get one of Chem, Rad or Bio.
	 */
	private static final String SECONDARY_GROUP_SYSTEM = "System";
	private static final String SECONDARY_GROUP_CHEM = "Chem";
	private static final String SECONDARY_GROUP_RAD = "Rad";
	private static final String SECONDARY_GROUP_BIO = "Bio";
	
	/**
	 * These names are passed both as event names to sendEvent and as reference names to the
	 * comparison calls; in most steps one constant serves as both.
	 */
	private static final String AGGREGATED_INITIAL = "aggregated_initial";
	private static final String AGGREGATED_VEHICLE_ALL_ACTIVE = "aggregated_vehicle_all_active";
	private static final String AGGREGATED_VEHICLE_ALL_ERROR_NEW = "aggregated_vehicle_all_error_new";
	
	private static final String AGGREGATED_VEHICLE_GPS_OFFLINE = "aggregated_vehicle_gps_offline";
	private static final String AGGREGATED_VEHICLE_GPS_ACTIVE = "aggregated_vehicle_gps_active";
	private static final String AGGREGATED_VEHICLE_GPS_ERROR_NEW = "aggregated_vehicle_gps_error_new";
	private static final String AGGREGATED_VEHICLE_GPS_ERROR_MANUELACK = "aggregated_vehicle_gps_error_manuelack";
	
	private static final String AGGREGATED_VEHICLE_RAIDS2_OFFLINE = "aggregated_vehicle_raids2_offline";
	private static final String AGGREGATED_VEHICLE_RAIDS2SAFETY_OFFLINE = "aggregated_vehicle_raids2safety_offline";
	private static final String AGGREGATED_VEHICLE_RAIDS2_ACTIVE = "aggregated_vehicle_raids2_active";
	private static final String AGGREGATED_VEHICLE_RAIDS2SAFETY_INACTIVE = "aggregated_vehicle_raids2safety_inactive";
	private static final String AGGREGATED_VEHICLE_RAIDS2_INACTIVE = "aggregated_vehicle_raids2_inactive";
	private static final String AGGREGATED_VEHICLE_RAIDS2SAFETY_ERROR_NEW = "aggregated_vehicle_raids2safety_error_new";
	private static final String AGGREGATED_VEHICLE_RAIDS2_ERROR_NEW = "aggregated_vehicle_raids2_error_new";
	private static final String AGGREGATED_VEHICLE_RAIDS2SAFETY_ERROR_AUTOACK = "aggregated_vehicle_raids2safety_error_ack";
	private static final String AGGREGATED_VEHICLE_RAIDS2_ERROR_AUTOACK = "aggregated_vehicle_raids2_error_ack";
	
	private static final String AGGREGATED_VEHICLE_E2M_OFFLINE = "aggregated_vehicle_e2m_offline";
	private static final String AGGREGATED_VEHICLE_E2M_ALERT_NEW = "aggregated_vehicle_e2m_alert_new";
	private static final String AGGREGATED_VEHICLE_E2M_ACTIVE = "aggregated_vehicle_e2m_active";
	private static final String AGGREGATED_VEHICLE_E2M_ERROR_NEW = "aggregated_vehicle_e2m_error_new";
	private static final String AGGREGATED_VEHICLE_E2M_ERROR_MANUELACK = "aggregated_vehicle_e2m_error_manuelack";
	
	private static final String AGGREGATED_VEHICLE_PTD_OFFLINE = "aggregated_vehicle_ptd_offline";
	private static final String AGGREGATED_VEHICLE_PTD_ACTIVE = "aggregated_vehicle_ptd_active";
	private static final String AGGREGATED_VEHICLE_PTD_ERROR_NEW = "aggregated_vehicle_ptd_error_new";
	private static final String AGGREGATED_VEHICLE_PTD_ERROR_MANUELACK = "aggregated_vehicle_ptd_error_manuelack";
	
	private static final String AGGREGATED_VEHICLE_SVG2_OFFLINE = "aggregated_vehicle_svg2_offline";
	private static final String AGGREGATED_VEHICLE_SVG2_ACTIVE = "aggregated_vehicle_svg2_active";
	private static final String AGGREGATED_VEHICLE_SVG2_ALERT_NEW = "aggregated_vehicle_svg2_alert_new";
	private static final String AGGREGATED_VEHICLE_SVG2_ALERT_ACK = "aggregated_vehicle_svg2_alert_ack";
	private static final String AGGREGATED_VEHICLE_SVG2_ERROR_NEW = "aggregated_vehicle_svg2_error_new";
	private static final String AGGREGATED_VEHICLE_SVG2_ERROR_MANUELACK = "aggregated_vehicle_svg2_error_manuelack";
	
	/**
	 * References for the six offline steps that open aggregateTest, in the order GPS, E2M, PTD,
	 * RAID-S2, RAID-S2 safety, SVG-2.
	 */
	private static final String AGGREGATED_INITIALA = "aggregated_initialA";
	private static final String AGGREGATED_INITIALB = "aggregated_initialB";
	private static final String AGGREGATED_INITIALC = "aggregated_initialC";
	private static final String AGGREGATED_INITIALD = "aggregated_initialD";
	private static final String AGGREGATED_INITIALE = "aggregated_initialE";
	private static final String AGGREGATED_INITIALF = "aggregated_initialF";
	
	
	//Specific test
	private static final String AGGREGATED_VEHICLE_INITIALA = "aggregated_vehicle_initialA";
	/**
	 * Together with the constant above, references for the six error steps that open
	 * systemErrorTest, in the same sensor order as the A to F constants before them.
	 */
	private static final String AGGREGATED_VEHICLE_INITIALB = "aggregated_vehicle_initialB";
	private static final String AGGREGATED_VEHICLE_INITIALC = "aggregated_vehicle_initialC";
	private static final String AGGREGATED_VEHICLE_INITIALD = "aggregated_vehicle_initialD";
	private static final String AGGREGATED_VEHICLE_INITIALE = "aggregated_vehicle_initialE";
	private static final String AGGREGATED_VEHICLE_INITIALF = "aggregated_vehicle_initialF";
	
	
	
	private static XPath xPath = null;
	/**
	 * Filled once in initTestClass and passed to every comparison; each entry is a pattern over
	 * attribute paths, so Id, schema location, xmlns:xsi, time and messageId attributes are left
	 * out of the match.
	 */
	private static ArrayList<String> ignoreList = null;	
	
	/**
	 * Replaced in every initTest, so no filter instance is shared between tests.
	 */
	private Filter filterUnderTest = null;
	
	

	/**
	 * Runs once before any test; the sensors must already be in ConfigurationProvider when
	 * initTest first calls initSensorList. Because the provider is a singleton, these
	 * registrations stay in place for every test in the class.
	 */
	@BeforeClass
	public final static void initTestClass() throws Exception {
		xPath = XPathFactory.newInstance().newXPath();
		
		ignoreList = new ArrayList<String>();
		ignoreList.add(".*/@Id");
		ignoreList.add(".*/@xsi:noNamespaceSchemaLocation");
		ignoreList.add(".*/@xmlns:xsi");
		ignoreList.add(".*/@time");
		ignoreList.add(".*/@messageId");
		
		// Robot sensors get no secondary group, so they can appear only under their primary group.
		SensorAttributes attribute = new SensorAttributes("LCD32E Analyzer", "Inside", SensorType.CHEM, "LCD32E", false);
		attribute.setGroup(PRIMARY_GROUP_ROBOT);
		ConfigurationProvider.getInstance().addSensor(attribute);
		
		attribute = new SensorAttributes("NMEA183 Analyzer", "Robot GPS", SensorType.GPS, "NMEA", false);
		attribute.setGroup(PRIMARY_GROUP_ROBOT);
		ConfigurationProvider.getInstance().addSensor(attribute);
		
		// The vehicle GPS sensor is the only vehicle sensor whose single secondary group is
		// System.
		attribute = new SensorAttributes("WST6000CGPSAnalyzer", "Vehicle GPS", SensorType.GPS, "NMEA", false);
		attribute.setGroup(PRIMARY_GROUP_VEHICLE);
		attribute.addSecondaryGroup(SECONDARY_GROUP_SYSTEM);
		ConfigurationProvider.getInstance().addSensor(attribute);
		
		attribute = new SensorAttributes("RAIDS2MV6Analyzer", "RAID-S2-MV.6", SensorType.CHEM, "RAID-S2-MV.6", false);
		attribute.setGroup(PRIMARY_GROUP_VEHICLE);
		attribute.addSecondaryGroup(SECONDARY_GROUP_SYSTEM);
		attribute.addSecondaryGroup(SECONDARY_GROUP_CHEM);
		ConfigurationProvider.getInstance().addSensor(attribute);
		
		attribute = new SensorAttributes("BrukerSVG2Analyzer", "SVG-2", SensorType.NUC, "SVG-2", false);
		attribute.setGroup(PRIMARY_GROUP_VEHICLE);
		attribute.addSecondaryGroup(SECONDARY_GROUP_SYSTEM);
		attribute.addSecondaryGroup(SECONDARY_GROUP_RAD);
		ConfigurationProvider.getInstance().addSensor(attribute);
		
		attribute = new SensorAttributes("PTDAnalyzer", "PTD", SensorType.BIO, "PTD", false);
		attribute.setGroup(PRIMARY_GROUP_VEHICLE);
		attribute.addSecondaryGroup(SECONDARY_GROUP_SYSTEM);
		attribute.addSecondaryGroup(SECONDARY_GROUP_BIO);
		ConfigurationProvider.getInstance().addSensor(attribute);
		
		attribute = new SensorAttributes("E2MAnalyzer", "E2M", SensorType.CHEM, "E2M", false);
		attribute.setGroup(PRIMARY_GROUP_VEHICLE);
		attribute.addSecondaryGroup(SECONDARY_GROUP_SYSTEM);
		attribute.addSecondaryGroup(SECONDARY_GROUP_CHEM);
		ConfigurationProvider.getInstance().addSensor(attribute);
		
		// This entry repeats the second, third and fourth constructor values of the
		// RAIDS2MV6Analyzer entry above and differs only in its first argument, so the two are
		// told apart by that value alone.
		attribute = new SensorAttributes("RAIDS2MV6Analyzer_Safety", "RAID-S2-MV.6", SensorType.CHEM, "RAID-S2-MV.6", false);
		attribute.setGroup(PRIMARY_GROUP_VEHICLE);
		attribute.addSecondaryGroup(SECONDARY_GROUP_SYSTEM);
		attribute.addSecondaryGroup(SECONDARY_GROUP_CHEM);
		ConfigurationProvider.getInstance().addSensor(attribute);
		
		// mkdir creates only this last directory, not missing parents, and its boolean result is
		// not checked, so an existing folder is not an error.
		File resFolder = new File("./generated/res");
		resFolder.mkdir();
			
	}
	
	/**
	 * The manager is a singleton shared by all tests, so its sensor list is built only the first
	 * time, from the sensors registered in initTestClass; later tests reuse that manager.
	 */
	@Before
	public final void initTest() throws Exception {
		if(!SensorOverviewManager.getInstance().isInitialized()) {
			SensorOverviewManager.getInstance().initSensorList();
		}
		
		// The filter is configured before it is handed to the harness, so the harness only ever
		// holds a configured instance.
		this.filterUnderTest = new SensorOverview();
		filterUnderTest.configure("SensorOverview", getConfigNode(AGGREGATED_CONFIG));
		this.setFilterToBeTested(this.filterUnderTest);
		
		
	}
	
	/**
	 * Returns the first element named Config in the parsed file. If parsing throws
	 * XMLParseException, the exception is dropped and configDoc stays null when it is passed to
	 * getFirstElementByTagName.
	 */
	private Node getConfigNode(String configFileName) {
		Document configDoc = null;
		try {
			configDoc = XMLUtil.parseDocument(new File(getInputDirectory(), configFileName));
		} catch (XMLParseException e) {
			
		}
		Node analyzerConfigNode = XMLUtil.getFirstElementByTagName(configDoc, "Config");
		
		return analyzerConfigNode;
	}
	
	/**
	 * Closes the harness pipes after every test, so the next test's filter starts with fresh
	 * pipes.
	 */
	@After
	public final void finalizeTest() throws Exception {
		this.closePipes();
	}
	
	/**
	 * Builds a SensorOverview broadcast document and asks the manager for its aggregated element.
	 * The element is appended under the document's first child only when it is not null, so with
	 * nothing to aggregate the bare broadcast is returned. Used only by timeAggregate.
	 */
	private Document getAggregatedDocument() {
		Document aggregatedDoc = RequestResponseUtility.createBroadcast("SensorOverview");
		Element aggregatedElem = SensorOverviewManager.getInstance().generateAggregatedState(aggregatedDoc, "SensorOverview");
		if(null != aggregatedElem) {
			aggregatedDoc.getFirstChild().appendChild(aggregatedElem);
		}
		return aggregatedDoc;
	}
	
	/**
	 * Prints every document received in the given direction, numbered from 1, for manual
	 * inspection. If conversion throws XMLException, that document's header is still printed but
	 * its body is skipped.
	 */
	private void dumpDocuments(Direction direction) {
		ArrayList<Document> docList = direction.equals(Direction.PREVIOUS) ? getDocumentsFromPrevious() : getDocumentsFromNext();
		int counter = 0;
		for (Document doc : docList) {
			counter++;
			System.out.println(String.format("======== %1$s DOCUMENT %2$s========", direction.toString(), Integer.toString(counter)));
			try {
				System.out.println(XMLUtil.convertDomToString(doc, true, true));
			} catch (XMLException e) {
			}	
		}
	}
	
	/**
	 * Loads reference 0 for testName and compares the result against it, skipping paths matched by
	 * anIgnoreList. When printDocuments is true, both documents are printed first. warnOnExtraData
	 * is passed straight to DocumentComparisonUtil.
	 */
	private void compareResultWithRef(String testName, 
                                      Document resultDocument,
                                      Iterable<String> anIgnoreList,
                                      boolean printDocuments,
                                      boolean warnOnExtraData) throws Exception {
		Document referenceDocument = this.getReferenceDocument(testName, 0);
		if(printDocuments) {
			System.out.println(String.format("======== %1$s RESULT DOCUMENT ========", testName));
			System.out.println(XMLUtil.convertDomToString(resultDocument, true, true));
			System.out.println(String.format("======== %1$s REFERENCE DOCUMENT ========", testName));
			System.out.println(XMLUtil.convertDomToString(referenceDocument, true, true));
		}
		DocumentComparisonUtil.compareDocuments(referenceDocument, 
		                                        resultDocument, 
		                                        anIgnoreList, 
		                                        warnOnExtraData);
	}
	
	/**
	 * Runs 10000 aggregations and divides the total milliseconds by 10000 / loops, giving the time
	 * for one batch of loops aggregations. loops must be from 1 to 10000, because a larger value
	 * makes the divisor 0 and throws ArithmeticException.
	 */
	private long timeAggregate(long loops) {
		int measuringLoops = 10000;
		long timeStart = System.currentTimeMillis();
		for(int idx = 0; idx < measuringLoops; idx++) {
			this.getAggregatedDocument();
		}
		long timeEnd = System.currentTimeMillis();
		long timeSpend = timeEnd - timeStart;
		// The division is done on long values before the result is widened to double, so fractions
		// are dropped. For example, with loops 100 and 2345 ms in total, 2345 / 100 gives 23, and
		// Math.round returns 23.
		double timePerAggregate = timeSpend / (measuringLoops / loops);
		return Math.round(timePerAggregate);
	}
	
	/**
	 * Walks every vehicle sensor through offline, active, alert, inactive and error states, in one
	 * order. Each comparison depends on the states the earlier steps left in the shared manager.
	 */
	@Test
	public void aggregateTest() throws Exception {
		
		// Each offline event is expected to produce two documents on PREVIOUS, which are compared
		// with references A to F in the order the sensors are sent.
		this.sendEvent(AGGREGATED_VEHICLE_GPS_OFFLINE, Direction.NEXT);
		this.waitForEvents(Direction.PREVIOUS, 2, 2000);
		this.compareResultsWithRef(AGGREGATED_INITIALA, 2, Direction.PREVIOUS, ignoreList, false, false);
		this.clearDocumentsFromNextAndPrevious();
		
		this.sendEvent(AGGREGATED_VEHICLE_E2M_OFFLINE, Direction.NEXT);
		this.waitForEvents(Direction.PREVIOUS, 2, 2000);
		this.compareResultsWithRef(AGGREGATED_INITIALB, 2, Direction.PREVIOUS, ignoreList, false, false);
		this.clearDocumentsFromNextAndPrevious();
		
		this.sendEvent(AGGREGATED_VEHICLE_PTD_OFFLINE, Direction.NEXT);
		this.waitForEvents(Direction.PREVIOUS, 2, 2000);
		this.compareResultsWithRef(AGGREGATED_INITIALC, 2, Direction.PREVIOUS, ignoreList, false, false);
		this.clearDocumentsFromNextAndPrevious();
		
		this.sendEvent(AGGREGATED_VEHICLE_RAIDS2_OFFLINE, Direction.NEXT);
		this.waitForEvents(Direction.PREVIOUS, 2, 2000);
		this.compareResultsWithRef(AGGREGATED_INITIALD, 2, Direction.PREVIOUS, ignoreList, false, false);
		this.clearDocumentsFromNextAndPrevious();
		
		this.sendEvent(AGGREGATED_VEHICLE_RAIDS2SAFETY_OFFLINE, Direction.NEXT);
		this.waitForEvents(Direction.PREVIOUS, 2, 2000);
		this.compareResultsWithRef(AGGREGATED_INITIALE, 2, Direction.PREVIOUS, ignoreList, false, false);
		this.clearDocumentsFromNextAndPrevious();
		
		this.sendEvent(AGGREGATED_VEHICLE_SVG2_OFFLINE, Direction.NEXT);
		this.waitForEvents(Direction.PREVIOUS, 2, 2000);
		this.compareResultsWithRef(AGGREGATED_INITIALF, 2, Direction.PREVIOUS, ignoreList, false, false);
		this.clearDocumentsFromNextAndPrevious();
		
		
		// After all six offline steps, one more document is awaited with a longer timeout. It is
		// compared with the combined initial reference instead of being triggered by its own
		// event.
		this.waitForEvents(Direction.PREVIOUS, 1, 8000);
		this.compareResultWithRef(AGGREGATED_INITIAL, 0, Direction.PREVIOUS, ignoreList, false, false);
		this.clearDocumentsFromNextAndPrevious();
		
		
		
		//GPS active
		this.sendEventAndWait(AGGREGATED_VEHICLE_GPS_ACTIVE, Direction.NEXT, Direction.PREVIOUS, 2, 2000);
		// From here on, each sensor's active event is also its own reference name.
		this.compareResultsWithRef(AGGREGATED_VEHICLE_GPS_ACTIVE, 2, Direction.PREVIOUS, ignoreList, false, false);
		this.clearDocumentsFromNextAndPrevious();
				
		//E2M active
		this.sendEventAndWait(AGGREGATED_VEHICLE_E2M_ACTIVE, Direction.NEXT, Direction.PREVIOUS, 2, 2000);
		this.compareResultsWithRef(AGGREGATED_VEHICLE_E2M_ACTIVE, 2, Direction.PREVIOUS, ignoreList, false, false);
		this.clearDocumentsFromNextAndPrevious();
		//PTD active
		this.sendEventAndWait(AGGREGATED_VEHICLE_PTD_ACTIVE, Direction.NEXT, Direction.PREVIOUS, 2, 2000);
		this.compareResultsWithRef(AGGREGATED_VEHICLE_PTD_ACTIVE, 2, Direction.PREVIOUS, ignoreList, false, false);
		this.clearDocumentsFromNextAndPrevious();

		//Safety RAID-S2 inactive
		this.performSimpleTest(AGGREGATED_VEHICLE_RAIDS2SAFETY_INACTIVE, Direction.NEXT, Direction.PREVIOUS, ignoreList, 2000, false);
		this.clearDocumentsFromNextAndPrevious();
		
		this.sendEventAndWait(AGGREGATED_VEHICLE_RAIDS2_ACTIVE, Direction.NEXT, Direction.PREVIOUS, 2, 2000);
		this.compareResultsWithRef(AGGREGATED_VEHICLE_RAIDS2_ACTIVE, 2, Direction.PREVIOUS, ignoreList, false, false);
		this.clearDocumentsFromNextAndPrevious();
		//SVG-2 active
		this.sendEventAndWait(AGGREGATED_VEHICLE_SVG2_ACTIVE, Direction.NEXT, Direction.PREVIOUS, 2, 2000);
		this.compareResultsWithRef(AGGREGATED_VEHICLE_SVG2_ACTIVE, 2, Direction.PREVIOUS, ignoreList, false, false);
		this.clearDocumentsFromNextAndPrevious();
		//All active
		this.waitForEvents(Direction.PREVIOUS, 1, 8000);
		this.compareResultWithRef(AGGREGATED_VEHICLE_ALL_ACTIVE, 0, Direction.PREVIOUS, ignoreList, false, false);
		this.clearDocumentsFromNextAndPrevious();
		
		//Radiation alert
		this.sendEventAndWait(AGGREGATED_VEHICLE_SVG2_ALERT_NEW, Direction.NEXT, Direction.PREVIOUS, 2, 2000);
		// The SVG-2 alert is sent, then acknowledged, then cleared by sending the active event
		// again. The last step is expected to match the same reference as the first SVG-2 active
		// step.
		this.compareResultsWithRef(AGGREGATED_VEHICLE_SVG2_ALERT_NEW, 2, Direction.PREVIOUS, ignoreList, false, false);
		this.clearDocumentsFromNextAndPrevious();
		//Acknowledge the alert
		this.sendEventAndWait(AGGREGATED_VEHICLE_SVG2_ALERT_ACK, Direction.NEXT, Direction.PREVIOUS, 2, 2000);
		this.compareResultsWithRef(AGGREGATED_VEHICLE_SVG2_ALERT_ACK, 2, Direction.PREVIOUS, ignoreList, false, false);
		this.clearDocumentsFromNextAndPrevious();
		//Reset svg alarm
		this.sendEventAndWait(AGGREGATED_VEHICLE_SVG2_ACTIVE, Direction.NEXT, Direction.PREVIOUS, 2, 2000);
		this.compareResultsWithRef(AGGREGATED_VEHICLE_SVG2_ACTIVE, 2, Direction.PREVIOUS, ignoreList, false, false);
		this.clearDocumentsFromNextAndPrevious();
				
		//RAID-S2 inactive
		this.sendEventAndWait(AGGREGATED_VEHICLE_RAIDS2_INACTIVE, Direction.NEXT, Direction.PREVIOUS, 2, 2000);
		// Only the main RAID-S2 sensor goes inactive here; its safety counterpart was set inactive
		// earlier.
		this.compareResultsWithRef(AGGREGATED_VEHICLE_RAIDS2_INACTIVE, 2, Direction.PREVIOUS, ignoreList, false, false);
		this.clearDocumentsFromNextAndPrevious();
		//Chemical error
		this.sendEventAndWait(AGGREGATED_VEHICLE_RAIDS2_ERROR_NEW, Direction.NEXT, Direction.PREVIOUS, 2, 2000);
		this.compareResultsWithRef(AGGREGATED_VEHICLE_RAIDS2_ERROR_NEW, 2, Direction.PREVIOUS, ignoreList, false, false);
		this.clearDocumentsFromNextAndPrevious();
		// The same error event is sent a second time. waitForEventsBasic reports whether two
		// documents arrived within 200, and the assertion requires that they did not, so a
		// repeated identical error must not produce a second pair of documents in that window.
		this.sendEvent(AGGREGATED_VEHICLE_RAIDS2_ERROR_NEW, Direction.NEXT);
		boolean twoDocumentsReceived = this.waitForEventsBasic(Direction.PREVIOUS, 2, 200);
		Assert.assertFalse("To many documents received", twoDocumentsReceived);
		this.clearDocumentsFromNextAndPrevious();
		
		//Chemical alarm
		this.sendEventAndWait(AGGREGATED_VEHICLE_E2M_ALERT_NEW, Direction.NEXT, Direction.PREVIOUS, 2, 2000);
		// Last state step: a new E2M alert on top of the RAID-S2 error left by the previous steps.
		this.compareResultsWithRef(AGGREGATED_VEHICLE_E2M_ALERT_NEW, 2, Direction.PREVIOUS, ignoreList, false, false);
		this.clearDocumentsFromNextAndPrevious();
		
		// With loops 100, timeAggregate returns the time for 100 aggregations, so the test fails
		// once 100 aggregations take 100 ms or more.
		long aggregateTime = this.timeAggregate(100);
		Assert.assertTrue("Aggregate time to long", aggregateTime < 100);
	}
	
	/**
	 * Mirrors the opening of aggregateTest, but puts each vehicle sensor into a new error state
	 * instead of offline. Then acknowledges the errors one sensor at a time.
	 */
	@Test
	public void systemErrorTest() throws Exception {
		// The fifth argument of the comparisons below is true here, while the matching offline
		// steps in aggregateTest pass false.
		this.sendEvent(AGGREGATED_VEHICLE_GPS_ERROR_NEW, Direction.NEXT);
		this.waitForEvents(Direction.PREVIOUS, 2, 2000);
		this.compareResultsWithRef(AGGREGATED_VEHICLE_INITIALA, 2, Direction.PREVIOUS, ignoreList, true, false);
		this.clearDocumentsFromNextAndPrevious();
		
		this.sendEvent(AGGREGATED_VEHICLE_E2M_ERROR_NEW, Direction.NEXT);
		this.waitForEvents(Direction.PREVIOUS, 2, 2000);
		this.compareResultsWithRef(AGGREGATED_VEHICLE_INITIALB, 2, Direction.PREVIOUS, ignoreList, true, false);
		this.clearDocumentsFromNextAndPrevious();
		
		this.sendEvent(AGGREGATED_VEHICLE_PTD_ERROR_NEW, Direction.NEXT);
		this.waitForEvents(Direction.PREVIOUS, 2, 2000);
		this.compareResultsWithRef(AGGREGATED_VEHICLE_INITIALC, 2, Direction.PREVIOUS, ignoreList, true, false);
		this.clearDocumentsFromNextAndPrevious();
		
		this.sendEvent(AGGREGATED_VEHICLE_RAIDS2_ERROR_NEW, Direction.NEXT);
		this.waitForEvents(Direction.PREVIOUS, 2, 2000);
		this.compareResultsWithRef(AGGREGATED_VEHICLE_INITIALD, 2, Direction.PREVIOUS, ignoreList, true, false);
		this.clearDocumentsFromNextAndPrevious();
		
		this.sendEvent(AGGREGATED_VEHICLE_RAIDS2SAFETY_ERROR_NEW, Direction.NEXT);
		this.waitForEvents(Direction.PREVIOUS, 2, 2000);
		this.compareResultsWithRef(AGGREGATED_VEHICLE_INITIALE, 2, Direction.PREVIOUS, ignoreList, true, false);
		this.clearDocumentsFromNextAndPrevious();
		
		this.sendEvent(AGGREGATED_VEHICLE_SVG2_ERROR_NEW, Direction.NEXT);
		this.waitForEvents(Direction.PREVIOUS, 2, 2000);
		this.compareResultsWithRef(AGGREGATED_VEHICLE_INITIALF, 2, Direction.PREVIOUS, ignoreList, true, false);
		this.clearDocumentsFromNextAndPrevious();
		
		
		// The extra document after the six error steps is awaited with 7000 instead of the 8000
		// used in aggregateTest.
		this.waitForEvents(Direction.PREVIOUS, 1, 7000);
		this.compareResultWithRef(AGGREGATED_VEHICLE_ALL_ERROR_NEW, 0, Direction.PREVIOUS, ignoreList, false, false);
		this.clearDocumentsFromNextAndPrevious();
		
		//Report and process manuel ack.
		//E2M Chem
		this.sendEventAndWait(AGGREGATED_VEHICLE_E2M_ERROR_MANUELACK, Direction.NEXT, Direction.PREVIOUS, 2, 2000);
		// The manual acknowledge steps each compare against a reference named after the event they
		// send, so each one checks the state after that single acknowledgement.
		this.compareResultsWithRef(AGGREGATED_VEHICLE_E2M_ERROR_MANUELACK, 2, Direction.PREVIOUS, ignoreList, false, false);
		this.clearDocumentsFromNextAndPrevious();
		//PTD Bio
		this.sendEventAndWait(AGGREGATED_VEHICLE_PTD_ERROR_MANUELACK, Direction.NEXT, Direction.PREVIOUS, 2, 2000);
		this.compareResultsWithRef(AGGREGATED_VEHICLE_PTD_ERROR_MANUELACK, 2, Direction.PREVIOUS, ignoreList, false, false);
		this.clearDocumentsFromNextAndPrevious();
		
		// The safety sensor's error is acknowledged before the main RAID-S2 sensor's, and each
		// step has its own reference.
		this.sendEventAndWait(AGGREGATED_VEHICLE_RAIDS2SAFETY_ERROR_AUTOACK, Direction.NEXT, Direction.PREVIOUS, 2, 2000);
		this.compareResultsWithRef(AGGREGATED_VEHICLE_RAIDS2SAFETY_ERROR_AUTOACK, 2, Direction.PREVIOUS, ignoreList, false, false);
		this.clearDocumentsFromNextAndPrevious();
		this.sendEventAndWait(AGGREGATED_VEHICLE_RAIDS2_ERROR_AUTOACK, Direction.NEXT, Direction.PREVIOUS, 2, 2000);
		this.compareResultsWithRef(AGGREGATED_VEHICLE_RAIDS2_ERROR_AUTOACK, 2, Direction.PREVIOUS, ignoreList, false, false);
		this.clearDocumentsFromNextAndPrevious();
		
		this.sendEventAndWait(AGGREGATED_VEHICLE_SVG2_ERROR_MANUELACK, Direction.NEXT, Direction.PREVIOUS, 2, 2000);
		// SVG-2 is acknowledged last, so its reference reflects all the earlier acknowledgements
		// in this test.
		this.compareResultsWithRef(AGGREGATED_VEHICLE_SVG2_ERROR_MANUELACK, 2, Direction.PREVIOUS, ignoreList, false, false);
		this.clearDocumentsFromNextAndPrevious();
	}
}
