/* Stand-in for kabeja's DXFSpline (see DXFEntity): a B-spline of the given degree by its knots and control points. */
package org.kabeja.dxf;

import java.util.ArrayList;
import java.util.List;

public class DXFSpline extends DXFEntity {
    public int degree = 3;
    public final List<Double> knots = new ArrayList<>();
    public final List<double[]> controlPoints = new ArrayList<>();

    public String getType() {
        return "SPLINE";
    }

    public void setProperty(int groupCode, String value) {
        switch (groupCode) {
            case 71: degree = Integer.parseInt(value); break;
            case 40: knots.add(Double.parseDouble(value)); break;
            case 10: controlPoints.add(new double[] { Double.parseDouble(value), 0 }); break;
            case 20: controlPoints.get(controlPoints.size() - 1)[1] = Double.parseDouble(value); break;
            default: super.setProperty(groupCode, value);
        }
    }
}
