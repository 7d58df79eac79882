/*
 * After configure, a daemon Timer calls pollFolder every PollInterval milliseconds on its own
 * thread. Each matching file is read as text, cut to its XML part, parsed, and its Location texts
 * are rewritten from MGRS. The document is then sent toward previous, and the file is deleted once
 * it has been tried. close cancels the timer; no polling happens before configure or after close.
 */
package com.bruhnNewtech.sensorserver.filter.sensoroverview;

import com.bruhnNewtech.commons.util.FileUtil;
import com.bruhnNewtech.commons.util.XMLUtil;
import com.bruhnNewtech.filterbuilder.filter.Filter;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Sends toward previous the hazard areas that another system drops into a folder (it writes name.tmp and renames
 * it when done), with their locations converted from MGRS.
 */
public class HazardAreaFileConnectionFilter extends Filter {

    private final HazardArea hazardArea = new HazardArea();
    private Timer timer = null;
    private File folder = null;
    private String extension = null;

    @Override
    public void configure(String id, Node config) throws Exception {
        super.configure(id, config);
        folder = new File(XMLUtil.getFirstElementByTagName(config, "Folder").getTextContent().trim());
        extension = XMLUtil.getFirstElementByTagName(config, "Extension").getTextContent().trim();
        // The value is used as both the first delay and the period, in milliseconds; text that is
        // not a number makes configure throw NumberFormatException.
        long pollInterval = Long.parseLong(
                XMLUtil.getFirstElementByTagName(config, "PollInterval").getTextContent().trim());
        // This creates the folder if it is missing, so listFiles normally has a directory to list;
        // the result of mkdirs is not checked.
        folder.mkdirs();
        // A daemon timer does not keep the JVM alive, and it runs polls one at a time on a thread
        // separate from the caller's.
        timer = new Timer(true);
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                pollFolder();
            }
        }, pollInterval, pollInterval);
    }

    private void pollFolder() {
        File[] files = folder.listFiles();
        // listFiles gives null when the folder does not exist or cannot be read; that round is
        // skipped and the next poll tries again.
        if (null == files) {
            return;
        }
        for (File file : files) {
            // Only the name suffix is tested, so a file still being written under another suffix
            // is left alone until its final name ends with the extension.
            if (file.getName().endsWith(extension)) {
                try {
                    sendToPrevious(readHazardArea(file));
                } catch (Exception e) {
                    System.err.println("Hazard area file " + file + " could not be read: " + e);
                }
                // Deletion also follows a failed read or send, so a bad file is reported once and
                // not retried on every poll.
                file.delete();
            }
        }
    }

    private Document readHazardArea(File file) throws Exception {
        String filePayload = FileUtil.getFileContentsAsString(file);
        // Any text before the first "<?" is dropped. A file without "<?" makes indexOf return -1
        // and substring throw, which pollFolder catches and reports.
        String xmlPayload = filePayload.substring(filePayload.indexOf("<?"));
        // The colon-separated name is rewritten to one without colons before parsing, and the
        // document sent on keeps the rewritten form.
        Document hazardAreaDoc = XMLUtil.parseDocument(xmlPayload.replace("NWT:NON:PERSISTENT:SET", "NWTNONPERSISTENTSET"));
        NodeList locations = hazardAreaDoc.getElementsByTagName("Location");
        for (int idx = 0; idx < locations.getLength(); idx++) {
            Node location = locations.item(idx);
            // A Location that is not MGRS throws IllegalArgumentException, which aborts the whole
            // file and sends nothing for it.
            location.setTextContent(hazardArea.convertLocation(location.getTextContent().trim()));
        }
        return hazardAreaDoc;
    }

    @Override
    public void close() {
        if (null != timer) {
            timer.cancel();
        }
    }
}
