// Stand-in for the maker's testutils library (not served by any registry): compares a result document with a reference.
package com.bruhnNewtech.testutils;

import java.util.ArrayList;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class DocumentComparisonUtil {

    /** Throws an AssertionError naming the path of the first difference. */
    public static void compareDocuments(Document reference, Document result, Iterable<String> ignoreList,
            boolean warnOnExtraData) {
        compareElements(reference.getDocumentElement(), result.getDocumentElement(), "", ignoreList, warnOnExtraData);
    }

    private static void compareElements(Element reference, Element result, String parentPath,
            Iterable<String> ignoreList, boolean warnOnExtraData) {
        String path = parentPath + "/" + reference.getNodeName();
        if (!reference.getNodeName().equals(result.getNodeName())) {
            throw new AssertionError(path + ": found element " + result.getNodeName());
        }
        NamedNodeMap attributes = reference.getAttributes();
        for (int idx = 0; idx < attributes.getLength(); idx++) {
            Attr attribute = (Attr) attributes.item(idx);
            String attributePath = path + "/@" + attribute.getName();
            if (!isIgnored(attributePath, ignoreList) && (!result.hasAttribute(attribute.getName())
                    || !attribute.getValue().equals(result.getAttribute(attribute.getName())))) {
                throw new AssertionError(attributePath + ": expected '" + attribute.getValue() + "' but was '"
                        + result.getAttribute(attribute.getName()) + "'");
            }
        }
        attributes = result.getAttributes();
        for (int idx = 0; idx < attributes.getLength(); idx++) {
            String attributePath = path + "/@" + attributes.item(idx).getNodeName();
            if (!reference.hasAttribute(attributes.item(idx).getNodeName()) && !isIgnored(attributePath, ignoreList)) {
                extraData(attributePath, warnOnExtraData);
            }
        }
        ArrayList<Element> referenceChildren = getChildElements(reference);
        ArrayList<Element> resultChildren = getChildElements(result);
        if (referenceChildren.isEmpty() && resultChildren.isEmpty()
                && !reference.getTextContent().trim().equals(result.getTextContent().trim())) {
            throw new AssertionError(path + ": expected text '" + reference.getTextContent().trim() + "' but was '"
                    + result.getTextContent().trim() + "'");
        }
        for (int idx = 0; idx < Math.max(referenceChildren.size(), resultChildren.size()); idx++) {
            if (idx >= resultChildren.size()) {
                throw new AssertionError(path + "/" + referenceChildren.get(idx).getNodeName() + ": missing");
            } else if (idx >= referenceChildren.size()) {
                extraData(path + "/" + resultChildren.get(idx).getNodeName(), warnOnExtraData);
            } else {
                compareElements(referenceChildren.get(idx), resultChildren.get(idx), path, ignoreList, warnOnExtraData);
            }
        }
    }

    private static boolean isIgnored(String path, Iterable<String> ignoreList) {
        for (String ignore : ignoreList) {
            if (path.matches(ignore)) {
                return true;
            }
        }
        return false;
    }

    private static void extraData(String path, boolean warnOnExtraData) {
        if (!warnOnExtraData) {
            throw new AssertionError(path + ": not in the reference");
        }
        System.out.println("Warning: " + path + " is not in the reference");
    }

    private static ArrayList<Element> getChildElements(Element parent) {
        ArrayList<Element> children = new ArrayList<Element>();
        for (Node child = parent.getFirstChild(); null != child; child = child.getNextSibling()) {
            if (child instanceof Element) {
                children.add((Element) child);
            }
        }
        return children;
    }
}
