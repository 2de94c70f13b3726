/* Stand-in for kabeja's MLineConverter (see org.kabeja.dxf.DXFEntity): one polyline per line of the multi-line. */
package org.kabeja.dxf.helpers;

import org.kabeja.dxf.DXFMLine;
import org.kabeja.dxf.DXFPolyline;
import org.kabeja.dxf.DXFVertex;

public class MLineConverter {
    public static DXFPolyline[] toDXFPolyline(DXFMLine mline) {
        DXFPolyline[] polylines = new DXFPolyline[mline.offsets.size()];
        for (int i = 0; i < polylines.length; i++) {
            polylines[i] = new DXFPolyline();
            polylines[i].setClosed(mline.closed);
            double offset = mline.offsets.get(i) * mline.scale;
            for (int v = 0; v < mline.vertices.size(); v++) {
                double[] p = mline.vertices.get(v);
                double[] m = mline.miters.get(v);
                polylines[i].addVertex(new DXFVertex(p[0] + m[0] * offset, p[1] + m[1] * offset, 0));
            }
        }
        return polylines;
    }
}
