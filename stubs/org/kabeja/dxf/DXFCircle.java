/* Stand-in for kabeja's DXFCircle (see DXFEntity): a full arc. */
package org.kabeja.dxf;

public class DXFCircle extends DXFArc {
    public String getType() {
        return "CIRCLE";
    }
}
