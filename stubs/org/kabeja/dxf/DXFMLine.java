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

    /** Codes 11/21 vertex, 13/23 miter direction, 40 scale, 71 flags (2 = closed), 74 then 41: the offset of a line. */
    public void setProperty(int groupCode, String value) {
        final double v = groupCode == 8 || groupCode == 5 ? 0 : parse(value);
        switch (groupCode) {
            case 40: scale = v; break;
            case 71: closed = ((int) v & 2) != 0; break;
            case 11: vertices.add(new double[] { v, 0 }); break;
            case 21: vertices.get(vertices.size() - 1)[1] = v; break;
            case 13: miters.add(new double[] { v, 0 }); break;
            case 23: miters.get(miters.size() - 1)[1] = v; break;
            case 74: nextIsOffset = vertices.size() == 1; break;
            case 41:
                if (nextIsOffset) {
                    offsets.add(v);
                }
                nextIsOffset = false;
                break;
            default: super.setProperty(groupCode, value);
        }
    }

    private boolean nextIsOffset;

    private static double parse(String value) {
        try {
            return Double.parseDouble(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
