// Stand-in for the maker's filterbuilder library (not served by any registry): message documents.
package com.bruhnNewtech.filterbuilder.filter;

import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class RequestResponseUtility {

    /** A new document whose root is &lt;Broadcast Id="random UUID" name="name"/&gt;. */
    public static Document createBroadcast(String name) {
        Document doc = null;
        try {
            doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        } catch (ParserConfigurationException e) {
            throw new IllegalStateException(e);
        }
        Element broadcast = doc.createElement("Broadcast");
        broadcast.setAttribute("Id", UUID.randomUUID().toString());
        broadcast.setAttribute("name", name);
        doc.appendChild(broadcast);
        return doc;
    }
}
