/* Stand-in for kabeja's DXFMText (see DXFEntity). */
package org.kabeja.dxf;

public class DXFMText extends DXFText {
    public String getType() {
        return "MTEXT";
    }
}
