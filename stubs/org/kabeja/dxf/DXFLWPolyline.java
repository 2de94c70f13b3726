/* Stand-in for kabeja's DXFLWPolyline (see DXFEntity). */
package org.kabeja.dxf;

public class DXFLWPolyline extends DXFPolyline {
    public String getType() {
        return "LWPOLYLINE";
    }
}
