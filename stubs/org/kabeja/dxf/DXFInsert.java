/* Stand-in for kabeja's DXFInsert (see DXFEntity): a block placed at a point, scaled and rotated (degrees). */
package org.kabeja.dxf;

import org.kabeja.dxf.helpers.Point;

public class DXFInsert extends DXFEntity {
    private String blockID;
    private final Point point = new Point();
    private double scaleX = 1;
    private double scaleY = 1;
    private double rotate;

    public String getType() {
        return "INSERT";
    }

    public void setProperty(int groupCode, String value) {
        switch (groupCode) {
            case 2: blockID = value; break;
            case 10: point.setX(Double.parseDouble(value)); break;
            case 20: point.setY(Double.parseDouble(value)); break;
            case 41: scaleX = Double.parseDouble(value); break;
            case 42: scaleY = Double.parseDouble(value); break;
            case 50: rotate = Double.parseDouble(value); break;
            // Codes 43, 44, 45, 70 and 71 (z scale, column and row counts and spacing) go to
            // DXFEntity here, while kabeja's DXFInsert keeps them.
            default: super.setProperty(groupCode, value);
        }
    }

    public String getBlockID() {
        return blockID;
    }

    public Point getPoint() {
        return point;
    }

    public double getScaleX() {
        return scaleX;
    }

    public double getScaleY() {
        return scaleY;
    }

    public double getRotate() {
        return rotate;
    }
}
