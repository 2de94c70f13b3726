/* Stand-in for kabeja's DXFArc (see DXFEntity). Angles in degrees, counter-clockwise from start to end. */
package org.kabeja.dxf;

import org.kabeja.dxf.helpers.Point;

public class DXFArc extends DXFEntity {
    protected Point center = new Point();
    protected double radius;
    private double startAngle;
    private double endAngle;
    private boolean counterClockwise;

    public String getType() {
        return "ARC";
    }

    public void setProperty(int groupCode, String value) {
        switch (groupCode) {
            case 10: center.setX(Double.parseDouble(value)); break;
            case 20: center.setY(Double.parseDouble(value)); break;
            case 40: radius = Double.parseDouble(value); break;
            case 50: startAngle = Double.parseDouble(value); break;
            case 51: endAngle = Double.parseDouble(value); break;
            default: super.setProperty(groupCode, value);
        }
    }

    public void setCenterPoint(Point center) {
        this.center = center;
    }

    public void setRadius(double radius) {
        this.radius = radius;
    }

    public void setStartAngle(double startAngle) {
        this.startAngle = startAngle;
    }

    public void setEndAngle(double endAngle) {
        this.endAngle = endAngle;
    }

    public void setCounterClockwise(boolean counterClockwise) {
        this.counterClockwise = counterClockwise;
    }

    public double getStartAngle() {
        return startAngle;
    }

    public double getEndAngle() {
        return endAngle;
    }

    public boolean isCounterClockwise() {
        return counterClockwise;
    }

    /** The angle swept counter-clockwise from the start angle to the end angle, in (0, 360]. */
    public double getTotalAngle() {
        double total = (endAngle - startAngle) % 360.0;
        return total <= 0 ? total + 360.0 : total;
    }

    /** The point of the circle at the given angle in degrees. */
    public Point getPointAt(double angle) {
        Point p = new Point();
        p.setX(center.getX() + radius * Math.cos(Math.toRadians(angle)));
        p.setY(center.getY() + radius * Math.sin(Math.toRadians(angle)));
        return p;
    }
}
