/* Stand-in for kabeja's DXFLWPolyline (see DXFEntity): its vertices are given inline by codes 10, 20 and 42. */
package org.kabeja.dxf;

public class DXFLWPolyline extends DXFPolyline {
    public String getType() {
        return "LWPOLYLINE";
    }

    public void setProperty(int groupCode, String value) {
        if (groupCode == 10) {
            addVertex(new DXFVertex());
        }
        if (groupCode == 10 || groupCode == 20 || groupCode == 42) {
            getVertex(getVertexCount() - 1).setProperty(groupCode, value);
        } else {
            super.setProperty(groupCode, value);
        }
    }
}
