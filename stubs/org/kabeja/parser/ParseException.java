/* Stand-in for kabeja's ParseException (see org.kabeja.dxf.DXFEntity). */
package org.kabeja.parser;

public class ParseException extends Exception {
    public ParseException(String message) {
        super(message);
    }
}
