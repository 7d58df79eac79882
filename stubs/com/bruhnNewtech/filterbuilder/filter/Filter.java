// Stand-in for the maker's filterbuilder library (not served by any registry): a link in a filter chain.
// Documents from sensors come in from next and travel toward previous.
package com.bruhnNewtech.filterbuilder.filter;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public abstract class Filter {

    private String id = null;
    private Filter previous = null;
    private Filter next = null;

    public void configure(String id, Node config) throws Exception {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public void setPrevious(Filter previous) {
        this.previous = previous;
    }

    public void setNext(Filter next) {
        this.next = next;
    }

    public void receiveFromNext(Document doc) {
        sendToPrevious(doc);
    }

    public void receiveFromPrevious(Document doc) {
        sendToNext(doc);
    }

    protected void sendToPrevious(Document doc) {
        if (null != previous) {
            previous.receiveFromNext(doc);
        }
    }

    protected void sendToNext(Document doc) {
        if (null != next) {
            next.receiveFromPrevious(doc);
        }
    }

    public void close() {
    }
}
