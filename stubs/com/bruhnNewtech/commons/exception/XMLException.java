// Stand-in for the maker's commons library (not served by any registry): XML error.
package com.bruhnNewtech.commons.exception;

public class XMLException extends Exception {

    public XMLException(Throwable cause) {
        super(cause);
    }
}
