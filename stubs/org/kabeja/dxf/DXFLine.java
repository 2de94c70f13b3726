/* Stand-in for kabeja's DXFLine (see DXFEntity). */
package org.kabeja.dxf;

import org.kabeja.dxf.helpers.Point;

public class DXFLine extends DXFEntity {
    private final Point start = new Point();
    private final Point end = new Point();

    public String getType() {
        return "LINE";
    }

    public void setProperty(int groupCode, String value) {
        switch (groupCode) {
            case 10: start.setX(Double.parseDouble(value)); break;
            case 20: start.setY(Double.parseDouble(value)); break;
            case 11: end.setX(Double.parseDouble(value)); break;
            case 21: end.setY(Double.parseDouble(value)); break;
            // The z codes 30 and 31 go to DXFEntity here, while kabeja's DXFLine keeps them.
            default: super.setProperty(groupCode, value);
        }
    }

    public Point getStartPoint() {
        return start;
    }

    public Point getEndPoint() {
        return end;
    }
}
