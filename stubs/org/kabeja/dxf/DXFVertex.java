/* Stand-in for kabeja's DXFVertex (see DXFEntity): a polyline vertex with the bulge of the segment it starts. */
package org.kabeja.dxf;

public class DXFVertex extends DXFPoint {
    private double bulge;

    public DXFVertex(double x, double y, double bulge) {
        super(x, y);
        this.bulge = bulge;
    }

    public String getType() {
        return "VERTEX";
    }

    public double getBulge() {
        return bulge;
    }
}
