/*
 * Checks that GeometryUtil.lwPolylineToGeometry turns a two-vertex DXF lightweight polyline whose
 * first vertex has bulge 1 or -1 into an arc. Between (0,0) and (2,0) that arc must be a half
 * circle of radius 1 around (1,0), and the sign of the bulge picks the side.
 */
package com.mivalor.areafiltering;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.kabeja.dxf.DXFLWPolyline;
import org.kabeja.dxf.DXFVertex;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.GeometryFactory;

import com.mivalor.geoanalytics.datasource.Transform2D;

class GeometryUtilTest {

    /**
     * The bulge sits on the first vertex, so it shapes the one segment from (0,0) to (2,0).
     */
    private static Coordinate[] halfCircle(double bulge) {
        DXFLWPolyline polyline = new DXFLWPolyline();
        polyline.addVertex(new DXFVertex(0, 0, bulge));
        polyline.addVertex(new DXFVertex(2, 0, 0));
        return GeometryUtil.lwPolylineToGeometry(polyline, new GeometryFactory(), new Transform2D(0, 0, 1, 1, 0))
                .getCoordinates();
    }

    @Test
    void bulgeBecomesHalfCircleOnTheSideOfItsSign() {
        for (double bulge : new double[] {1, -1}) {
            Coordinate[] line = halfCircle(bulge);
            assertEquals(new Coordinate(0, 0), line[0]);
            assertEquals(new Coordinate(2, 0), line[line.length - 1]);
            boolean passesMiddle = false;
            for (Coordinate c : line) {
                assertEquals(1.0, Math.hypot(c.x - 1, c.y), 1e-9);
                // Endpoints have y = 0, whose signum 0 differs from both ±1; every other point
                // must lie below the axis for bulge 1 and above it for -1.
                assertTrue(Math.signum(c.y) != Math.signum(bulge), "counter-clockwise for a positive bulge");
                // The arc must reach the far point of the circle, (1, -1) for bulge 1 and (1, 1)
                // for bulge -1.
                passesMiddle |= c.distance(new Coordinate(1, -bulge)) < 1e-9;
            }
            assertTrue(passesMiddle);
        }
    }
}
