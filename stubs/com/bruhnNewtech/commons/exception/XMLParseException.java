// Stand-in for the maker's commons library (not served by any registry): XML parse error.
package com.bruhnNewtech.commons.exception;

public class XMLParseException extends XMLException {

    public XMLParseException(Throwable cause) {
        super(cause);
    }
}
