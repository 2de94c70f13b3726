/* Stand-in for kabeja's DXFPolyline (see DXFEntity). */
package org.kabeja.dxf;

import java.util.ArrayList;
import java.util.List;

public class DXFPolyline extends DXFEntity {
    private final List<DXFVertex> vertices = new ArrayList<>();
    private boolean closed;

    public String getType() {
        return "POLYLINE";
    }

    public void setProperty(int groupCode, String value) {
        if (groupCode == 70) {
            // Only bit 1 of the code 70 flags is kept, while kabeja's DXFPolyline keeps every
            // flag.
            closed = (Integer.parseInt(value) & 1) != 0;
        } else {
            super.setProperty(groupCode, value);
        }
    }

    public void addVertex(DXFVertex vertex) {
        vertices.add(vertex);
    }

    public int getVertexCount() {
        return vertices.size();
    }

    public DXFVertex getVertex(int i) {
        return vertices.get(i);
    }

    public boolean isClosed() {
        return closed;
    }

    public void setClosed(boolean closed) {
        this.closed = closed;
    }
}
