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
}
