/* Stand-in for kabeja's DXFPoint (see DXFEntity). */
package org.kabeja.dxf;

public class DXFPoint extends DXFEntity {
    private final double x;
    private final double y;

    public DXFPoint(double x, double y) {
        this.x = x;
        this.y = y;
    }

    public String getType() {
        return "POINT";
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }
}
