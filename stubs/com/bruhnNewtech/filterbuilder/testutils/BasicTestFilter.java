// Stand-in for the maker's filterbuilder test harness (not served by any registry). It stands in for both
// neighbours of the filter under test and records, per side, the documents the filter sends there.
package com.bruhnNewtech.filterbuilder.testutils;

import com.bruhnNewtech.commons.exception.XMLException;
import com.bruhnNewtech.commons.exception.XMLParseException;
import com.bruhnNewtech.commons.util.XMLUtil;
import com.bruhnNewtech.filterbuilder.filter.Filter;
import com.bruhnNewtech.testutils.DocumentComparisonUtil;

import java.io.File;
import java.util.ArrayList;

import org.w3c.dom.Document;

public class BasicTestFilter {

    public enum Direction {
        PREVIOUS, NEXT
    }

    private final ArrayList<Document> documentsFromPrevious = new ArrayList<Document>();
    private final ArrayList<Document> documentsFromNext = new ArrayList<Document>();
    private Filter filterToBeTested = null;

    public void setFilterToBeTested(Filter filter) {
        filterToBeTested = filter;
        filter.setPrevious(new Filter() {
            @Override
            public void receiveFromNext(Document doc) {
                record(documentsFromPrevious, doc);
            }
        });
        filter.setNext(new Filter() {
            @Override
            public void receiveFromPrevious(Document doc) {
                record(documentsFromNext, doc);
            }
        });
    }

    private static void record(ArrayList<Document> documents, Document doc) {
        synchronized (documents) {
            documents.add(doc);
            documents.notifyAll();
        }
    }

    private ArrayList<Document> getReceived(Direction side) {
        return Direction.PREVIOUS == side ? documentsFromPrevious : documentsFromNext;
    }

    private ArrayList<Document> getDocuments(Direction side) {
        ArrayList<Document> documents = getReceived(side);
        synchronized (documents) {
            return new ArrayList<Document>(documents);
        }
    }

    public File getInputDirectory() {
        return new File("testdata", getClass().getSimpleName());
    }

    /** Index 0 is the only input a name has: &lt;name&gt;.inp. */
    public File getInputFile(String name, int index) {
        return new File(getInputDirectory(), name + ".inp");
    }

    public File getReferenceFile(String name, String suffix) {
        return new File(getInputDirectory(), name + suffix + ".ref");
    }

    public Document getReferenceDocument(String name, int index) throws XMLParseException {
        return XMLUtil.parseDocument(getReferenceFile(name, "_" + index));
    }

    public void sendEvent(String name, Direction from) throws XMLParseException {
        Document doc = XMLUtil.parseDocument(getInputFile(name, 0));
        if (Direction.NEXT == from) {
            filterToBeTested.receiveFromNext(doc);
        } else {
            filterToBeTested.receiveFromPrevious(doc);
        }
    }

    /** True once count documents were received at side, false at time-out. */
    public boolean waitForEventsBasic(Direction side, int count, long millis) {
        ArrayList<Document> documents = getReceived(side);
        long end = System.currentTimeMillis() + millis;
        synchronized (documents) {
            try {
                while (documents.size() < count) {
                    long left = end - System.currentTimeMillis();
                    if (left <= 0) {
                        return false;
                    }
                    documents.wait(left);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return true;
    }

    public void waitForEvents(Direction side, int count, long millis) {
        if (!waitForEventsBasic(side, count, millis)) {
            System.out.println(String.format("Time-out: %1$s documents not received at %2$s", count, side));
        }
    }

    public void sendEventAndWait(String name, Direction from, Direction side, int count, long millis)
            throws XMLParseException {
        sendEvent(name, from);
        waitForEvents(side, count, millis);
    }

    public void compareResultWithRef(String name, int index, Direction side, Iterable<String> ignoreList,
            boolean printDocuments, boolean warnOnExtraData) throws XMLException {
        ArrayList<Document> documents = getDocuments(side);
        if (index >= documents.size()) {
            throw new AssertionError(String.format("%1$s: document %2$s not received at %3$s", name, index, side));
        }
        Document referenceDocument = getReferenceDocument(name, index);
        if (printDocuments) {
            System.out.println(String.format("======== %1$s RESULT DOCUMENT %2$s ========", name, index));
            System.out.println(XMLUtil.convertDomToString(documents.get(index), true, true));
            System.out.println(String.format("======== %1$s REFERENCE DOCUMENT %2$s ========", name, index));
            System.out.println(XMLUtil.convertDomToString(referenceDocument, true, true));
        }
        DocumentComparisonUtil.compareDocuments(referenceDocument, documents.get(index), ignoreList, warnOnExtraData);
    }

    public void compareResultsWithRef(String name, int count, Direction side, Iterable<String> ignoreList,
            boolean printDocuments, boolean warnOnExtraData) throws XMLException {
        for (int idx = 0; idx < count; idx++) {
            compareResultWithRef(name, idx, side, ignoreList, printDocuments, warnOnExtraData);
        }
    }

    /** Sends the input, waits for as many documents as there are references, and compares them all. */
    public void performSimpleTest(String name, Direction from, Direction side, Iterable<String> ignoreList,
            long millis, boolean printDocuments) throws XMLException {
        int count = 0;
        while (getReferenceFile(name, "_" + count).exists()) {
            count++;
        }
        sendEventAndWait(name, from, side, count, millis);
        compareResultsWithRef(name, count, side, ignoreList, printDocuments, false);
    }

    public ArrayList<Document> getDocumentsFromPrevious() {
        return getDocuments(Direction.PREVIOUS);
    }

    public ArrayList<Document> getDocumentsFromNext() {
        return getDocuments(Direction.NEXT);
    }

    public boolean haveDocumentsFromPreviousBeenReceived(int count) {
        return getDocuments(Direction.PREVIOUS).size() >= count;
    }

    public void clearDocumentsFromNextAndPrevious() {
        synchronized (documentsFromPrevious) {
            documentsFromPrevious.clear();
        }
        synchronized (documentsFromNext) {
            documentsFromNext.clear();
        }
    }

    public void startTest() {
        clearDocumentsFromNextAndPrevious();
    }

    public void closePipes() {
        filterToBeTested.close();
    }
}
