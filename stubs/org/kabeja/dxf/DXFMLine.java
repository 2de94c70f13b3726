/* Stand-in for kabeja's DXFMLine (see DXFEntity): vertices with their miter directions and the offsets of its lines. */
package org.kabeja.dxf;

import java.util.ArrayList;
import java.util.List;

public class DXFMLine extends DXFEntity {
    public double scale = 1.0;
    public boolean closed;
    public final List<double[]> vertices = new ArrayList<>();
    public final List<double[]> miters = new ArrayList<>();
    public final List<Double> offsets = new ArrayList<>();

    public String getType() {
        return "MLINE";
    }
}
