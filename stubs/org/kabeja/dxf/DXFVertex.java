/* Stand-in for kabeja's DXFVertex (see DXFEntity): a polyline vertex with the bulge of the segment it starts. */
package org.kabeja.dxf;

public class DXFVertex extends DXFPoint {
    private double bulge;

    public DXFVertex() {
    }

    public DXFVertex(double x, double y, double bulge) {
        setProperty(10, Double.toString(x));
        setProperty(20, Double.toString(y));
        this.bulge = bulge;
    }

    public String getType() {
        return "VERTEX";
    }

    public void setProperty(int groupCode, String value) {
        if (groupCode == 42) {
            bulge = Double.parseDouble(value);
        } else {
            super.setProperty(groupCode, value);
        }
    }

    public double getBulge() {
        return bulge;
    }
}
