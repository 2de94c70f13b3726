/* Stand-in for kabeja's DXFSplineConverter (see org.kabeja.dxf.DXFEntity): samples a B-spline with de Boor's algorithm. */
package org.kabeja.dxf.helpers;

import org.kabeja.dxf.DXFPolyline;
import org.kabeja.dxf.DXFSpline;
import org.kabeja.dxf.DXFVertex;

public class DXFSplineConverter {
    private static final int SEGMENTS = 32;

    public static DXFPolyline toDXFPolyline(DXFSpline spline) {
        DXFPolyline polyline = new DXFPolyline();
        int n = spline.controlPoints.size();
        int p = Math.min(spline.degree, n - 1);
        double[] knots = new double[n + p + 1];
        for (int i = 0; i < knots.length; i++) {
            knots[i] = spline.knots.size() == knots.length ? spline.knots.get(i)
                    : Math.min(Math.max(i - p, 0), n - p); // clamped uniform knots
        }
        for (int s = 0; s <= SEGMENTS && n > 0; s++) {
            double t = knots[p] + (knots[n] - knots[p]) * s / SEGMENTS;
            int k = p;
            while (k < n - 1 && t >= knots[k + 1]) {
                k++;
            }
            double[][] d = new double[p + 1][];
            for (int j = 0; j <= p; j++) {
                d[j] = spline.controlPoints.get(j + k - p).clone();
            }
            for (int r = 1; r <= p; r++) {
                for (int j = p; j >= r; j--) {
                    double den = knots[j + 1 + k - r] - knots[j + k - p];
                    double a = den == 0 ? 0 : (t - knots[j + k - p]) / den;
                    d[j][0] = (1 - a) * d[j - 1][0] + a * d[j][0];
                    d[j][1] = (1 - a) * d[j - 1][1] + a * d[j][1];
                }
            }
            polyline.addVertex(new DXFVertex(d[p][0], d[p][1], 0));
        }
        return polyline;
    }
}
