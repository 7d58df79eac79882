// Stand-in for the maker's commons library (not served by any registry): DOM parsing and serializing.
package com.bruhnNewtech.commons.util;

import com.bruhnNewtech.commons.exception.XMLException;
import com.bruhnNewtech.commons.exception.XMLParseException;

import java.io.File;
import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class XMLUtil {

    private static DocumentBuilder newBuilder() throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        return factory.newDocumentBuilder();
    }

    public static Document parseDocument(File file) throws XMLParseException {
        try {
            return newBuilder().parse(file);
        } catch (Exception e) {
            throw new XMLParseException(e);
        }
    }

    public static Document parseDocument(String xml) throws XMLParseException {
        try {
            return newBuilder().parse(new InputSource(new StringReader(xml)));
        } catch (Exception e) {
            throw new XMLParseException(e);
        }
    }

    public static String convertDomToString(Node node, boolean indent, boolean omitXmlDeclaration)
            throws XMLException {
        try {
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.INDENT, indent ? "yes" : "no");
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, omitXmlDeclaration ? "yes" : "no");
            StringWriter writer = new StringWriter();
            transformer.transform(new DOMSource(node), new StreamResult(writer));
            return writer.toString();
        } catch (Exception e) {
            throw new XMLException(e);
        }
    }

    /** The first element named tagName below node, in document order, or null. */
    public static Element getFirstElementByTagName(Node node, String tagName) {
        for (Node child = node.getFirstChild(); null != child; child = child.getNextSibling()) {
            if (child instanceof Element && tagName.equals(child.getNodeName())) {
                return (Element) child;
            }
            Element found = getFirstElementByTagName(child, tagName);
            if (null != found) {
                return found;
            }
        }
        return null;
    }
}
