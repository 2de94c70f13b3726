/*
 * Runs Simplify and Dissolve queries over inline WKT polygon data sources through Queries.execute.
 * It parses the polygons of the reply table back into JTS geometries and compares their area,
 * centroid and vertex count with the input.
 */
package com.mivalor.geoanalytics.areaprocessing;

import static com.mivalor.geoanalytics.Queries.execute;
import static com.mivalor.geoanalytics.Queries.table;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mivalor.geoanalytics.datasource.SourceUtils;

import org.json.simple.parser.JSONParser;
import org.junit.jupiter.api.Test;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.Polygon;
import org.locationtech.jts.util.GeometricShapeFactory;

class AreaProcessingTest {

    /**
     * Data source A with a Name and an Area column; each row is "name\tWKT".
     */
    private static String squares(String... rows) {
        return "DATASOURCE A INLINE tableName='A', tableFields='Name,Area', geometryType='WKT' {\nName\tArea\n"
                + String.join("\n", rows) + "\n}\n";
    }

    /**
     * Closed ring starting at (x, y), then (x + size, y), (x + size, y + size), (x, y + size) and
     * back to (x, y).
     */
    private static String square(String name, double x, double y, double size) {
        return name + "\tPOLYGON ((" + x + " " + y + ", " + (x + size) + " " + y + ", " + (x + size) + " " + (y + size) + ", "
                + x + " " + (y + size) + ", " + x + " " + y + "))";
    }

    // A reply's polygon text as a geometry
    private static Geometry polygon(String text) throws Exception {
        // Reply geometries are JSON coordinate arrays, so they are parsed as JSON and then turned
        // into a multipolygon.
        return SourceUtils.toMultiPolygon(new GeometryFactory(), new JSONParser().parse(text));
    }

    @Test
    void simplifyKeepsTheShapeWithFewerVertices() throws Exception {
        final GeometricShapeFactory shapes = new GeometricShapeFactory();
        shapes.setCentre(new Coordinate(18, 59));
        shapes.setSize(0.2);
        shapes.setNumPoints(120);
        // JTS size is the diameter, so this is a 120-point circle of radius 0.1 around (18, 59).
        final Polygon circle = shapes.createCircle();
        final String reply = execute("SELECT * FROM Simplify(dataset='A', resolution='Auto')\n" + squares("round\t" + circle));
        final String row = table(reply, "Name\tA_Simplified_Geometry");
        // The row is "round\t<geometry>\n"; the name prefix and the trailing newline are cut off.
        final Geometry simplified = polygon(row.substring("round\t".length(), row.length() - 1));
        assertTrue(simplified.getNumPoints() < 30, row);
        assertEquals(1.0, simplified.getArea() / circle.getArea(), 0.1);
        // Each shape must lie within the 0.01 buffer of the other, so the simplified outline stays
        // close to the circle on both sides.
        assertTrue(simplified.buffer(0.01).contains(circle) && circle.buffer(0.01).contains(simplified), row);
    }

    @Test
    void dissolveMergesAreasThatShareAFieldValue() throws Exception {
        final String dataSources = squares(square("a", 18.0, 59.0, 0.1), square("b", 18.1, 59.0, 0.1), square("c", 18.2, 59.0, 0.1))
                + "DATASOURCE D INLINE tableFields='Name', geometryType='NONE' {\nName\tRegion\na\tEast\nb\tEast\nc\tWest\n}\n";
        // Both resolution settings must dissolve to the same East area.
        for (String resolution : new String[] { "Auto", "source" }) {
            final String rows = table(execute("SELECT * FROM Dissolve(dataset='A', dissolveDef='D', dissolveField='Region', resolution='"
                    + resolution + "')\n" + dataSources), "Region\tRegion_Geometry");
            final Geometry east = polygon(rows.substring(rows.indexOf("East\t") + 5, rows.indexOf('\n', rows.indexOf("East\t"))));
            assertEquals(0.02, east.getArea(), 0.0001, rows);
            assertEquals(18.1, east.getCentroid().getX(), 0.001);
        }
    }

    @Test
    void manyCategoriesSplitTheTileAndTinyAreasStayAsMarkers() throws Exception {
        final StringBuilder rows = new StringBuilder();
        // 400 squares of side 0.01 on a 20 by 20 grid. s105 is column 105 % 20 = 5 and row 105 /
        // 20 = 5, so its lower-left corner is (18.05, 59.05), its centre (18.055, 59.055) and its
        // area 0.0001.
        for (int i = 0; i < 400; i++) {
            rows.append(square("s" + i, 18 + (i % 20) * 0.01, 59 + (i / 20) * 0.01, 0.01)).append('\n');
        }
        // A square of side 0.0001 tests that a tiny area is still answered, near its centre
        // (18.50005, 59.50005).
        rows.append(square("tiny", 18.5, 59.5, 0.0001));
        final String result = table(execute("SELECT * FROM Simplify(dataset='A', resolution='AutoHigh')\n" + squares(rows.toString())),
                "Name\tA_Simplified_Geometry");
        // 401 lines: every input area, the tiny one included, has a row.
        assertEquals(401, result.split("\n").length);
        // The offset 6 is the length of "\ns105\t".
        final String s105 = result.substring(result.indexOf("\ns105\t") + 6, result.indexOf('\n', result.indexOf("\ns105\t") + 1));
        assertEquals(0.0001, polygon(s105).getArea(), 0.00001);
        assertTrue(polygon(s105).getCentroid().getCoordinate().distance(new Coordinate(18.055, 59.055)) < 0.001);
        final String tiny = result.substring(result.indexOf("\ntiny\t") + 6, result.indexOf('\n', result.indexOf("\ntiny\t") + 1));
        assertTrue(polygon(tiny).getCentroid().getCoordinate().distance(new Coordinate(18.50005, 59.50005)) < 0.001);
        // A strip 0.5 wide and 0.0001 high at the default resolution; a centroid near (18.25, 59)
        // shows that the only area was not dropped. substring(6) skips "strip\t".
        final String strip = table(execute("SELECT * FROM Simplify(dataset='A')\n" + squares("strip\tPOLYGON ((18 59, 18.5 59, 18.5 59.0001, 18 59.0001, 18 59))")),
                "Name\tA_Simplified_Geometry");
        assertTrue(polygon(strip.substring(6)).getCentroid().getCoordinate().distance(new Coordinate(18.25, 59)) < 0.01, "the only area vanished: " + strip);
    }
}
