/* Stand-in for kabeja's DXFPoint (see DXFEntity). */
package org.kabeja.dxf;

public class DXFPoint extends DXFEntity {
    private double x;
    private double y;

    public String getType() {
        return "POINT";
    }

    public void setProperty(int groupCode, String value) {
        if (groupCode == 10) {
            x = Double.parseDouble(value);
        } else if (groupCode == 20) {
            y = Double.parseDouble(value);
        } else {
            // The z code 30 goes to DXFEntity here, while kabeja's DXFPoint keeps it.
            super.setProperty(groupCode, value);
        }
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }
}
