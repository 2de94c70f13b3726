/* Stand-in for kabeja's ParserBuilder (see org.kabeja.dxf.DXFEntity). */
package org.kabeja.parser;

public class ParserBuilder {
    public static Parser createDefaultParser() {
        return new Parser();
    }
}
