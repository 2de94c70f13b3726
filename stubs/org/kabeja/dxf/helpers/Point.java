/* Stand-in for kabeja's helpers.Point (see org.kabeja.dxf.DXFEntity). */
package org.kabeja.dxf.helpers;

public class Point {
    private double x;
    /**
     * Unlike kabeja's Point, this one has no z coordinate.
     */
    private double y;

    public double getX() {
        return x;
    }

    public void setX(double x) {
        this.x = x;
    }

    public double getY() {
        return y;
    }

    public void setY(double y) {
        this.y = y;
    }
}
