package test.bruhnNewtech.sensorserver.sensoroverview;

import com.bruhnNewtech.commons.util.FileUtil;
import com.bruhnNewtech.commons.util.XMLUtil;
import com.bruhnNewtech.filterbuilder.filter.Filter;
import com.bruhnNewtech.filterbuilder.testutils.BasicTestFilter;
import com.bruhnNewtech.sensorserver.filter.sensoroverview.HazardArea;
import com.bruhnNewtech.sensorserver.filter.sensoroverview.HazardAreaFileConnectionFilter;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Drops files into the folder the HazardAreaFileConnectionFilter watches and checks the documents
 * it emits in the PREVIOUS direction.
 */
public class HazardAreaFileConnectionFilterTest extends BasicTestFilter {
    private final static String FILEFILTERSETUP_FILE = "filesetup.xml";
    private static final String XML_TEST = "hazard";

    private static final String DEST_FOLDER = "./generated/data";
    private static final String DEST_EXTENSION = ".dat";
    private static final String TEMP_EXTENSION = ".tmp";
    private static XPath xPath = null;
    private static ArrayList<String> ignoreList = null;

    private Filter fileConnectionFilter = null;

    @BeforeClass
    public final static void initTestClass() throws Exception {
        xPath = XPathFactory.newInstance().newXPath();

        // initialize XPath commands to be ignored

        ignoreList = new ArrayList<String>();
        // These attributes differ on every run, so the reference comparison skips them.
        ignoreList.add(".*/@time");
        ignoreList.add(".*/@messageId");

    }

    @Before
    public final void initTest() throws Exception {

        Document configDoc = XMLUtil.parseDocument(new File(getInputDirectory(), getConfigFileName()));
        // assume that there is only one XML configuration file
        Node parserConfigNode = (Node) xPath.evaluate("Config", configDoc, XPathConstants.NODE);

        // To create a transparent filter, get the parser for the test using the
        // getParser method.
        fileConnectionFilter = getParser();
        // Configured from the "Config" node of filesetup.xml, using the filter's simple class name
        // as its id.
        fileConnectionFilter.configure(fileConnectionFilter.getClass().getSimpleName(), parserConfigNode);

        setFilterToBeTested(fileConnectionFilter);

    }

    @After
    public final void finalizeTest() throws Exception {
        closePipes();
    }

    public String getConfigFileName() {

        return FILEFILTERSETUP_FILE;

    }

    public Filter getParser() {
        return new HazardAreaFileConnectionFilter();
    }

    /**
     * Copies to a .tmp name, then renames to .dat, so a .dat file only appears once it is
     * complete. The result is that of the rename alone.
     */
    private boolean sendData(String testStr) {

        boolean sendOk = true;
        File dataFile = getInputFile(testStr, 0);
        File destinationDir = new File(DEST_FOLDER);
        File destinationFile = new File(destinationDir, testStr + DEST_EXTENSION);
        File tmpDestinationFile = new File(destinationDir, testStr + TEMP_EXTENSION);
        try {
            // copy to tmp file first in order to signal receiver that we're
            // not done yet and then rename when done.
            FileUtil.copyFile(dataFile, tmpDestinationFile);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // try rename to destination file (.dat extension)
        sendOk = tmpDestinationFile.renameTo(destinationFile);

        return sendOk;
    }

    @Test
    public void xmlTest() {
        sendData(XML_TEST);
        // do not wait longer than 30 seconds for each message
        waitForEvents(Direction.PREVIOUS, 1, 30 * 1000L);
        Assert.assertTrue(haveDocumentsFromPreviousBeenReceived(1));

        try {
            // Compares the first document received from PREVIOUS with the "hazard" reference,
            // skipping the ignoreList attributes.
            compareResultWithRef(XML_TEST, 0, BasicTestFilter.Direction.PREVIOUS, ignoreList, true, false);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Test
    public void badFileTest() throws Exception {
        // a file that cannot be read is removed unsent, and the folder keeps being watched
        File badFile = new File(DEST_FOLDER, "bad" + DEST_EXTENSION);
        // Written directly as .dat, with a header line before the XML declaration.
        Files.write(badFile.toPath(), "HAZARD AREA\n<?xml version=\"1.0\"?><Location>nowhere</Location>".getBytes());
        // Polls for up to 50 × 100 ms = 5 s for the filter to delete the file.
        for (int idx = 0; idx < 50 && badFile.exists(); idx++) {
            Thread.sleep(100);
        }
        Assert.assertFalse(badFile.exists());
        // A normal file sent afterwards must still arrive, and the count of one shows the bad file
        // produced no document.
        xmlTest();
        Assert.assertEquals(1, getDocumentsFromPrevious().size());
    }

    @Test
    public void coordinateTest() {
        String loc = "32UNG100100";

        HazardArea hazArea = new HazardArea();
        String location = hazArea.convertLocation(loc);
        System.out.println(location);
        // Exact string comparison, so the format matters: six decimals and a longitude padded to
        // three integer digits.
        Assert.assertEquals("55.136568N009.156860E", location);
    }

}
