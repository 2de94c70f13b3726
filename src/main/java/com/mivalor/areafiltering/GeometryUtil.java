/*
 * Static helpers that turn DXF arcs, circles, polylines and multilines into JTS MultiLineStrings,
 * clean up polygons, run planar point, segment and rectangle tests, simplify lines, build and
 * check path checksums, and check arguments; each instance also holds its own small string table.
 * The two polyline converters sample a bulged segment by passing its two vertices to bulgeToArc
 * and the resulting arc to arcToCoordinates, and mlineToGeometry reuses polylineToGeometry for
 * each line of a multiline. simplifyLine marks points to keep and then calls douglasPeucker, which
 * measures with distanceSqToSegment. Both rectangle tests start from pointInPolygon and then test
 * edges with segmentsIntersect. checksum and verifyChecksum must feed the same bytes in the same
 * order.
 */
package com.mivalor.areafiltering;

import com.mivalor.geoanalytics.data.ServiceException;
import com.mivalor.geoanalytics.datasource.Transform2D;
import com.mivalor.geometry.Vector2D;
import com.mivalor.http.Url;
import com.mivalor.validation.NullArgumentException;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.zip.Adler32;

import org.kabeja.dxf.DXFArc;
import org.kabeja.dxf.DXFCircle;
import org.kabeja.dxf.DXFLWPolyline;
import org.kabeja.dxf.DXFMLine;
import org.kabeja.dxf.DXFPolyline;
import org.kabeja.dxf.DXFVertex;
import org.kabeja.dxf.helpers.MLineConverter;
import org.kabeja.dxf.helpers.Point;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.LineString;
import org.locationtech.jts.geom.LinearRing;
import org.locationtech.jts.geom.MultiLineString;
import org.locationtech.jts.geom.MultiPolygon;
import org.locationtech.jts.geom.Polygon;
import org.locationtech.jts.geom.PrecisionModel;
import org.locationtech.jts.precision.GeometryPrecisionReducer;

public class GeometryUtil {
    /**
     * Index-to-string side of the table: slot n holds the string that intern numbered n. Only
     * slots 0 to 254 are ever filled.
     */
    private String[] strings;
    /**
     * String-to-Integer side of the table. Its size is also the next free index, so the two
     * structures stay in step only while intern is the sole writer.
     */
    private HashMap indexMap;

    public GeometryUtil() {
        this.strings = new String[256];
        this.indexMap = new HashMap();
    }

    public final String stringAt(int index) {
        return this.strings[index];
    }

    /**
     * Masks the byte so negative values map to 128..255, e.g. byte -1 reads slot 255. Slot 255 and
     * any slot not yet interned return null.
     */
    public final String unsignedStringAt(byte index) {
        return this.strings[index & 0xFF];
    }

    /**
     * Gives each distinct string a stable index in order of first sight. A repeated string returns
     * its existing index and adds nothing.
     */
    public final int intern(String s) {
        Integer i = (Integer) indexMap.get(s);
        if (i != null) {
            return i;
        } else if (indexMap.size() >= 255) {
            // Refuses a 256th entry even though the array has 256 slots, so indices stay within
            // 0..254.
            throw new TableFullException();
        } else {
            // Stores at the current size before the map grows. After the put, size minus one is
            // that same index, e.g. the third new string lands at 2 and 2 is returned.
            strings[indexMap.size()] = s;
            indexMap.put(s, new Integer(indexMap.size()));
            return indexMap.size() - 1;
        }
    }

    public final int size() {
        return indexMap.size();
    }

    public final int indexOf(String s) {
        Integer i = (Integer) indexMap.get(s);
        if (i != null) {
            return i.intValue();
        } else {
            // An absent string yields Integer.MAX_VALUE, which is never a valid table index,
            // rather than -1.
            return Integer.MAX_VALUE;
        }
    }

    /**
     * Parses a string with european number format to a Double.
     * @param s The comma-decimal String.
     * @return The corresponding Double.
     */
    public static double parseCommaDecimal(String s) {
        // Every comma becomes a point, so "3,14" gives 3.14, but "1.234,5" becomes "1.234.5" and
        // parseDouble throws NumberFormatException.
        return Double.parseDouble(s.replace(",","."));
    }

    /**
     * Converts a DXFArc to a JTS MultiLineString.
     * @param arc The DXFArc.
     * @param gf The GeometryFactory to be used.
     * @param transform The transformation to be applied to all points.
     * @return The Geometry corresponding to the DXFArc.
     */
    public static MultiLineString arcToGeometry(DXFArc arc, GeometryFactory gf, Transform2D transform) {
        ArrayList coordinates = new ArrayList();
        Point pt = arc.getPointAt(arc.getStartAngle());
        coordinates.add(transform.transform(new Coordinate(pt.getX(), pt.getY())));
        // The arc is sampled every 15 degrees. For a total angle of 40 the loop adds points at 15
        // and 30, so with the start and end points the line has 4 coordinates.
        double deltaAngleDegrees = 15.0;

        double currentAngle=0.0;
        // Stops before a step would pass the total angle, so the last sampled point never lies
        // beyond the arc's end.
        while(currentAngle+deltaAngleDegrees <= arc.getTotalAngle()) {
            currentAngle+=deltaAngleDegrees;
            pt = arc.getPointAt(arc.getStartAngle()+currentAngle);
            coordinates.add(transform.transform(new Coordinate(pt.getX(), pt.getY())));
        }

        // The end point is always added separately. When the total angle is an exact multiple of
        // 15 it repeats the last sampled point.
        pt = arc.getPointAt(arc.getEndAngle());
        coordinates.add(transform.transform(new Coordinate(pt.getX(), pt.getY())));
        LineString ls = gf.createLineString((Coordinate[])coordinates.toArray(new Coordinate[0]));
        MultiLineString mls = gf.createMultiLineString(new LineString[]{ls});
        return mls;
    }

    /**
     * Converts a DXFLWPolyline to a JTS MultiLineString.
     * @param polyline The DXFLWPolyline.
     * @param gf The GeometryFactory to be used.
     * @param transform The transformation to be applied to all points.
     * @return The Geometry corresponding to the DXFLWPolyline.
     */
    public static MultiLineString lwPolylineToGeometry(DXFLWPolyline polyline, GeometryFactory gf, Transform2D transform) {
        List coordinates = new ArrayList();
        try {
            for (int i = 0; i < polyline.getVertexCount(); ++i) {
                DXFVertex dxfv = polyline.getVertex(i);
                Coordinate c = transform.transform(new Coordinate(dxfv.getX(), dxfv.getY()));
                coordinates.add(c);

                // A nonzero bulge on vertex i curves the segment toward vertex i+1. The points
                // between the two vertices come from the arc, and vertex i+1 itself is added on
                // the next iteration. A bulge on the last vertex is ignored.
                if (dxfv.getBulge()!=0.0 && polyline.getVertexCount()>i+1) {
                    DXFArc arc = bulgeToArc(polyline.getVertex(i), polyline.getVertex(i+1));
                    coordinates.addAll(arcToCoordinates(arc, transform));
                }
            }
        }
        catch (Exception ex) {
            // Any failure while reading vertices or building the arc is rethrown as a
            // ServiceException. Only the original message survives, not the cause.
            throw new ServiceException("Error while parsing LWPolyLine."+ex.getMessage());
        }

        // A closed polyline is closed explicitly by repeating a copy of the first coordinate at
        // the end.
        if (polyline.isClosed() ) {
            Coordinate c = (Coordinate)coordinates.get(0);
            coordinates.add(new Coordinate(c.x, c.y));
        }

        // JTS needs at least two points for a LineString, so a one-vertex open polyline is
        // rejected here.
        if (coordinates.size() < 2) {
            throw new ServiceException("Too few coordinates for LWPolyLine.");
        }

        return gf.createMultiLineString(new LineString[]{gf.createLineString((Coordinate[])coordinates.toArray(new Coordinate[0]))});
    }

    /**
     * Converts a DXFPolyline to a JTS MultiLineString.
     * @param polyline The DXFPolyline.
     * @param gf The GeometryFactory to be used.
     * @param transform The transformation to be applied to all points.
     * @return The Geometry corresponding to the DXFPolyline.
     */
    public static MultiLineString polylineToGeometry(DXFPolyline polyline, GeometryFactory gf,Transform2D transform) {
        List coordinates = new ArrayList();
        try {
            for (int i = 0; i < polyline.getVertexCount(); ++i) {
                DXFVertex dxfv = polyline.getVertex(i);
                Coordinate c = transform.transform(new Coordinate(dxfv.getX(), dxfv.getY()));
                coordinates.add(c);

                if (dxfv.getBulge()!=0.0 && polyline.getVertexCount()>i+1) {
                    DXFArc arc = bulgeToArc(polyline.getVertex(i), polyline.getVertex(i+1));
                    coordinates.addAll(arcToCoordinates(arc, transform));
                }
            }
        }
        catch (Exception ex) {
            // Unlike the LWPolyline variant, this message drops the cause's message entirely.
            throw new ServiceException("Error while parsing PolyLine");
        }

        if (polyline.isClosed()) {
            Coordinate c = (Coordinate)coordinates.get(0);
            coordinates.add(new Coordinate(c.x, c.y));
        }

        // Fewer than two coordinates cannot form a LineString, so a one-vertex open polyline is
        // rejected.
        if (coordinates.size() < 2) throw new ServiceException("Too few coordinates for PolyLine.");

        return gf.createMultiLineString(new LineString[]{gf.createLineString((Coordinate[])coordinates.toArray(new Coordinate[0]))});
    }

    /**
     * Converts a DXFCircle to a JTS MultiLineString.
     * @param circle The DXFCircle.
     * @param gf The GeometryFactory to be used.
     * @param transform The transformation to be applied to all points.
     * @return The Geometry corresponding to the DXFCircle.
     */
    public static MultiLineString circleToGeometry(DXFCircle circle, GeometryFactory gf, Transform2D transform) {
        ArrayList coordinates = new ArrayList();
        Point pt = circle.getPointAt(0);
        coordinates.add(transform.transform(new Coordinate(pt.getX(), pt.getY())));
        double deltaAngleDegrees = 15.0;
        // The loop runs angles 15, 30, ..., 345, which is 23 points. With the points at 0 and 360
        // the ring has 25 coordinates, and its first and last coincide.
        for(int currentAngle=15; currentAngle+deltaAngleDegrees <= 360;currentAngle+=deltaAngleDegrees) {
            pt = circle.getPointAt(currentAngle);
            coordinates.add(transform.transform(new Coordinate(pt.getX(), pt.getY())));
        }

        pt = circle.getPointAt(360);
        coordinates.add(transform.transform(new Coordinate(pt.getX(), pt.getY())));

        LineString ls = gf.createLineString((Coordinate[]) coordinates.toArray(new Coordinate[0]));
        MultiLineString mls = gf.createMultiLineString(new LineString[]{ls});
        return mls;
    }

    /**
     * Converts a DXFMLine to a JTS MultiLineString.
     * @param mline The DXFMLine.
     * @param gf The GeometryFactory to be used.
     * @param transform The transformation to be applied to all points.
     * @return The Geometry corresponding to the DXFMLine.
     */
    public static MultiLineString mlineToGeometry(DXFMLine mline, GeometryFactory gf, Transform2D transform) {
        // Each line of the multiline is expanded into its own DXFPolyline by the kabeja helper.
        DXFPolyline[] polys=MLineConverter.toDXFPolyline(mline);

        LineString[] lines = new LineString[polys.length];
        for(int i=0;i<polys.length;i++) {
            // Each polyline is flattened to one LineString. A polyline with fewer than two
            // coordinates makes the whole conversion fail with a ServiceException.
            MultiLineString geom = polylineToGeometry(polys[i],gf, transform);
            lines[i] = gf.createLineString(geom.getCoordinates());
        }

        return gf.createMultiLineString(lines);
    }

    /**
     * Converts a bulge value between two vertices to a DXFArc.
     * @param v1 Vertex 1.
     * @param v2 Vertex 2.
     * @return The DXFArc defined by the bulge between the two vertices.
     */
    public static DXFArc bulgeToArc(DXFVertex v1, DXFVertex v2) {
        double b = v1.getBulge();
        double x1 = v1.getX();
        double y1 = v1.getY();
        double x2 = v2.getX();
        double y2 = v2.getY();

        double xm = (x1 + x2) / 2;
        double ym = (y1 + y2) / 2;

        // distance between v1 and v2
        double v1v2 = Math.sqrt((x1 - x2) * (x1 - x2) + (y1 - y2) * (y1 - y2));

        // Angle between v1 and middle point on chord
        // in radians.
        double angle = 4 * Math.atan(Math.abs(v1.getBulge())) / 2;

        // The included angle of the arc is 4·atan(|bulge|), and angle holds half of it, so r =
        // chord / (2·sin(half)). Example: bulge 1 gives half = 90°, so r is half the chord: a
        // semicircle.
        double r = v1v2 / (2 * Math.sin(angle));

        // half distance between v1 and v2.
        double h = v1v2 / 2;

        // The centre sits on the chord's perpendicular bisector, at distance sqrt(r² − h²) from
        // the midpoint. The unit normal is (y1−y2, x2−x1)/chord. For the semicircle example that
        // distance is 0, so the centre is the chord midpoint.
        double cx;
        double cy;

        // Left of v1 to v2 for a counterclockwise arc under 180 degrees, right of it for one over 180
        if ((b > 0) != (Math.abs(b) > 1)) {
            // Example: v1 = (0,0), v2 = (2,0) and bulge 0.5 take this branch. The offset is along
            // (0,2)/2 = (0,1), which puts the centre above the chord.
            cx = xm + Math.sqrt(r * r - h * h) * (y1 - y2) / v1v2;
            cy = ym + Math.sqrt(r * r - h * h) * (x2 - x1) / v1v2;
        } else {
            cx = xm - Math.sqrt(r * r - h * h) * (y1 - y2) / v1v2;
            cy = ym - Math.sqrt(r * r - h * h) * (x2 - x1) / v1v2;
        }

        double startAngle;
        double endAngle;
        boolean counterclockwise;
        // A positive bulge measures start at v1 and end at v2. A negative one swaps them and sets
        // the counterclockwise flag, which arcToCoordinates later uses to reverse its sampled
        // points.
        if (b > 0) {
            startAngle = Math.toDegrees(Math.atan2((y1 - cy) , (x1 - cx)));
            endAngle = Math.toDegrees(Math.atan2((y2 - cy) , (x2 - cx)));
            counterclockwise = false;
        } else {
            startAngle = Math.toDegrees(Math.atan2((y2 - cy), (x2 - cx)));
            endAngle = Math.toDegrees(Math.atan2((y1 - cy) , (x1 - cx)));
            counterclockwise = true;
        }

        Point center = new Point();
        center.setX(cx);
        center.setY(cy);
        DXFArc arc = new DXFArc();
        arc.setRadius(r);
        arc.setCenterPoint(center);
        arc.setStartAngle(startAngle);
        arc.setEndAngle(endAngle);
        arc.setCounterClockwise(counterclockwise);
        return arc;
    }

    /**
     * Converts a DXFArc to a list of JTS coordinates.
     * @param arc The DXFArc.
     * @param transform The transformation to be applied to all points.
     * @return The list of JTS coordinates which define the arc.
     */
    public static ArrayList arcToCoordinates(DXFArc arc, Transform2D transform) {
        // Only points strictly after the start angle are sampled, because the polyline converters
        // have already added the start vertex themselves.
        ArrayList coordinates = new ArrayList();
        double deltaAngleDegrees = 15.0;
        double currentAngle = 0.0;
        while(currentAngle+deltaAngleDegrees <= arc.getTotalAngle()) {
            currentAngle += deltaAngleDegrees;
            Point pt = arc.getPointAt(arc.getStartAngle() + currentAngle);
            coordinates.add(transform.transform(new Coordinate(pt.getX(), pt.getY())));
        }

        // Reverses the sampled points for arcs built with the counterclockwise flag, that is from
        // a negative bulge whose start and end angles bulgeToArc swapped.
        if (arc.isCounterClockwise()) {
            Collections.reverse(coordinates);
        }

        return coordinates;
    }

    @SuppressWarnings("unchecked")
    public static HashMap asMap(Object o) {
        try {
            // A null input passes the cast and is returned as null. A non-HashMap raises
            // ClassCastException, which is rethrown as RuntimeException.
            return (HashMap)o;
        }
        catch (Exception ex) {
            throw new RuntimeException("Expected object");
        }
    }

    @SuppressWarnings("unchecked")
    public static ArrayList asList(Object o) {
        // Same contract as asMap: null passes through, and any other non-ArrayList fails with
        // "Expected array".
        try {
            return (ArrayList)o;
        }
        catch (Exception ex) {
            throw new RuntimeException("Expected array");
        }
    }

    public static Double asDouble(Object o) {
        if (o==null) { return null; }
        try {
            // Number inputs are widened directly. Anything else falls back to parsing its
            // toString, so the string "2.5" gives 2.5.
            return new Double(((Number)o).doubleValue());
        }
        catch (Exception ex) {
            try {
                return new Double(o.toString());
            }
            catch (Exception ex2) {
                throw new RuntimeException("Expected number");
            }
        }
    }

    public static Integer asInteger(Object o) {
        if (o==null) { return null; }
        try {
            // Number inputs are truncated by intValue, so 2.9 gives 2. The string "2.9" fails
            // parseInt and ends as "Expected number".
            return new Integer(((Number)o).intValue());
        }
        catch (Exception ex) {
            try {
                return new Integer(o.toString());
            }
            catch (Exception ex2) {
                throw new RuntimeException("Expected number");
            }
        }
    }

    public static Boolean asBoolean(Object o) {
        if (o==null) { return null; }
        try {
            // Only real Boolean objects are accepted; the string "true" is rejected, not parsed.
            return (Boolean)o;
        }
        catch (Exception ex) {
            throw new RuntimeException("Expected boolean");
        }
    }

    /**
     * Checks if a geometry is valid and if not makes it valid.
     * @param geom The geometry.
     * @return valid geometry.
     */
    public static Geometry makeValid(Geometry geom) {
        Geometry validGeom = geom;
        // A valid geometry is returned as the same instance without copying.
        if (!validGeom.isValid()) {
            // A scale of 10000 snaps coordinates to a grid of 0.0001 units, e.g. 1.234567 becomes
            // 1.2346.
            PrecisionModel pm = new PrecisionModel(10000);
            validGeom = GeometryPrecisionReducer.reduce(validGeom, pm);
        }
        return validGeom;
    }

    /**
     * Removes holes with an area smaller than 1.0.
     * @param mpLst Array of MultiPolygons, updated in place.
     * @param tolerance Ignored; the minimum area is always 1.0.
     */
    public static void removeSmallHoles(MultiPolygon[] mpLst, double tolerance) {
        // The threshold is fixed at 1.0 whatever tolerance the caller passes.
        double tolerance_ = 1.0;
        for (int ii = 0; ii < mpLst.length; ii++) {
            MultiPolygon mp = mpLst[ii];
            for (int jj = 0; jj < mp.getNumGeometries(); jj++) {
                Polygon tmpPoly = (Polygon) mp.getGeometryN(jj);

                Polygon result = removeSmallInteriorRings(tmpPoly, tolerance_);
                // Relies on removeSmallInteriorRings returning the very same object when it
                // removes nothing, so this identity check detects the first polygon that changed.
                if (tmpPoly != result) {

                    // Polygons before jj were already unchanged, so they are copied as they are.
                    // Polygons after jj have not been checked yet, so each is cleaned here, and
                    // then the outer scan stops.
                    Polygon[] replacementPolygons = new Polygon[mp.getNumGeometries()];
                    for (int kk = 0; kk < jj; kk++) replacementPolygons[kk] = (Polygon) mp.getGeometryN(kk);
                    replacementPolygons[jj] = result;
                    for (int kk = jj + 1; kk < mp.getNumGeometries(); kk++) {
                        replacementPolygons[kk] = removeSmallInteriorRings((Polygon) mp.getGeometryN(kk), tolerance_);
                    }
                    mp = mp.getFactory().createMultiPolygon(replacementPolygons);
                    break;
                }
            }

            // Replace the incoming polygon with its possibly-simplified counterpart
            mpLst[ii] = mp;
        }
    }

    public static Polygon removeSmallInteriorRings(Polygon p, double tolerance) {
        List smallRings = null;
        // Each hole is measured as a stand-alone polygon, so its area is positive whatever the
        // ring's orientation.
        for (int ii = 0; ii < p.getNumInteriorRing(); ii++) {
            LinearRing ring = (LinearRing) p.getInteriorRingN(ii);
            Polygon ringPoly = p.getFactory().createPolygon(ring);
            // Example: holes of area 5, 0.5 and 2 with tolerance 1 collect only the second, which
            // leaves a replacement array of length 2.
            if (ringPoly.getArea() < tolerance) {
                if (smallRings == null) {
                    smallRings = new ArrayList();
                }
                smallRings.add(ring);
            }
        }

        if (smallRings != null) {
            LinearRing[] replacementRings = new LinearRing[p.getNumInteriorRing() - smallRings.size()];
            int nRemoved = 0;
            for (int ii = 0; ii < p.getNumInteriorRing(); ii++) {
                LinearRing ring = (LinearRing) p.getInteriorRingN(ii);

                // smallRings holds rings in the same order as the scan, so comparing against its
                // next entry by reference finds each removed ring in a single pass. In the example
                // the result is [hole 0, hole 2].
                if (smallRings.size() > nRemoved && smallRings.get(nRemoved) == ring) {
                    ++nRemoved;
                }
                else {
                    replacementRings[ii - nRemoved] = ring;
                }
            }
            return p.getFactory().createPolygon((LinearRing) p.getExteriorRing(), replacementRings);
        } else {
            return p;
        }
    }

    /*
     * Even-odd test whether the point lies inside the polygon given by its vertex coordinates.
     */
    public static boolean pointInPolygon(double testx, double testy, double[] polyx, double[] polyy) {
        // Casts a ray toward +x and flips the state at each edge crossing. The edges run from the
        // previous vertex (ax, ay) to the current one, starting with the closing edge from the
        // last vertex.
        boolean inpoly = false;
        int polysides = polyx.length;
        double ax = polyx[polysides-1];
        double ay = polyy[polysides-1];
        for (int ii = 0; ii < polysides; ii++){
            double se = polyx[ii];
            double sn = polyy[ii];
            // The half-open test counts a vertex shared by two edges only once. It also skips
            // horizontal edges, which avoids dividing by ay − sn = 0.
            if (    ((sn<=testy)&&(testy<ay)) ||
                    ((ay<=testy)&&(testy<sn))){
                // Example: for the unit square (0,0),(1,0),(1,1),(0,1) and test point (0.5,0.5),
                // only the right edge crosses at x = 1. 0.5 < 1 flips the state once, so the
                // result is true.
                if (testx<se+(ax-se)*(testy-sn)/(ay-sn)) {
                    inpoly=!inpoly;
                }
            }
            ax=se;
            ay=sn;
        }
        return inpoly;
    }

    public static boolean isRectInsidePolygon(double testMinX, double testMinY, double testMaxX, double testMaxY, double[] polyx, double[] polyy) {
        // If the minimum corner lies outside, the rectangle cannot be wholly inside the polygon.
        if (!pointInPolygon(testMinX, testMinY, polyx, polyy)) {
            return false;
        }

        // With the corner inside, the rectangle counts as inside only if no polygon edge properly
        // crosses any of its four sides, tested in order bottom, right, top, left.
        double ax = polyx[polyx.length-1];
        double ay = polyy[polyx.length-1];
        for (int ii = 0; ii < polyx.length; ii++){
            double bx = polyx[ii];
            double by = polyy[ii];
            if (segmentsIntersect(ax, ay, bx, by, testMinX, testMinY, testMaxX, testMinY)) {
                return false;
            }
            if (segmentsIntersect(ax, ay, bx, by, testMaxX, testMinY, testMaxX, testMaxY)) {
                return false;
            }
            if (segmentsIntersect(ax, ay, bx, by, testMaxX, testMaxY, testMinX, testMaxY)) {
                return false;
            }
            if (segmentsIntersect(ax, ay, bx, by, testMinX, testMaxY, testMinX, testMinY)) {
                return false;
            }

            ax = bx;
            ay = by;
        }
        return true;
    }

    public static boolean isPolygonInsideRect(double testMinX, double testMinY, double testMaxX, double testMaxY, double[] polyx, double[] polyy) {
        // Returns false when the rectangle's minimum corner lies inside the polygon.
        if (pointInPolygon(testMinX, testMinY, polyx, polyy)) {
            return false;
        }

        // Also return false for polygons which only touches the viewport by having a point inside
        double x = polyx[0];
        double y = polyy[0];
        // The rectangle is half-open here: a first vertex at exactly testMaxX or testMaxY counts
        // as outside.
        if (x < testMinX || x >= testMaxX || y < testMinY || y >= testMaxY) {
            // Point is outside viewport
        } else {
            // PointInside
            return false;
        }

        // Any crossing between a polygon edge and a rectangle side also gives false. true
        // therefore means that no tested point or edge overlaps.
        double ax = polyx[polyx.length-1];
        double ay = polyy[polyx.length-1];
        for (int ii = 0; ii < polyx.length; ii++){
            double bx = polyx[ii];
            double by = polyy[ii];
            if (segmentsIntersect(ax, ay, bx, by, testMinX, testMinY, testMaxX, testMinY)) {
                return false;
            }
            if (segmentsIntersect(ax, ay, bx, by, testMaxX, testMinY, testMaxX, testMaxY)) {
                return false;
            }
            if (segmentsIntersect(ax, ay, bx, by, testMaxX, testMaxY, testMinX, testMaxY)) {
                return false;
            }
            if (segmentsIntersect(ax, ay, bx, by, testMinX, testMaxY, testMinX, testMinY)) {
                return false;
            }

            ax = bx;
            ay = by;
        }

        return true;
    }

    /*
     * Return true if line segments AB and CD intersect
     */
    public static boolean segmentsIntersect(double abx, double aby, double bbx, double bby, double cbx, double cby, double dbx, double dby) {
        // C and D must lie on opposite sides of AB, and A and B on opposite sides of CD. Because
        // the orientation test is strict, collinear or merely touching segments usually do not
        // count as intersecting.
        return isCounterClockwise(abx, aby, cbx, cby, dbx, dby) != isCounterClockwise(bbx, bby, cbx, cby, dbx, dby)
                && isCounterClockwise(abx, aby, bbx, bby, cbx, cby) != isCounterClockwise(abx, aby, bbx, bby, dbx, dby);
    }

    private static boolean isCounterClockwise(double abx, double aby, double bbx, double bby, double cbx, double cby) {
        // Compares the two sides of the cross product of AB and AC. Example: A(0,0), B(1,0),
        // C(0,1) gives 1 > 0, so true. Collinear points give false.
        if ((cby - aby) * (bbx - abx) > (bby - aby) * (cbx - abx)) {
            return true;
        }
        return false;
    }

    private static double distanceSqToSegment(Vector2D point, Vector2D s0, Vector2D s1) {
        Vector2D s1s0 = s1.subtract(s0);
        Vector2D point_s0 = point.subtract(s0);
        double dot = point_s0.dot(s1s0);
        double d1 = squaredNorm(s1s0);
        // dot is the projection of the point onto the segment, scaled by its squared length d1. At
        // or before s0 the nearest point is s0. A zero-length segment also lands here, because d1
        // and dot are both 0.
        if (dot <= 0) {
            return squaredNorm(point.subtract(s0));
        } else if (dot >= d1) {
            return squaredNorm(point.subtract(s1));
        } else {
            // Interior case. For the point (1,1) against the same segment, dot = 2 projects to
            // (1,0), giving a squared distance of 1.
            double x =  s0.getX() + (s1s0.getX()*dot)/d1;
            double y =  s0.getY() + (s1s0.getY()*dot)/d1;
            double xd = point.getX() - x;
            double yd = point.getY() - y;
            return (xd*xd + yd*yd);
        }
    }

    public static int simplifyLine(double[] x, double[] y, double startx, double starty, double endx, double endy, float tolerance, Bounds vpbbox) {
        // The start and end points wrap the interior points x and y, so the array holds x.length +
        // 2 vertices and its endpoints are always kept.
        Vector2D[] allPoints = new Vector2D[x.length+2];
        allPoints[0] = new Vector2D(startx, starty);
        for (int ii = 1; ii < allPoints.length - 1; ++ii) {
            allPoints[ii] = new Vector2D(x[ii - 1], y[ii - 1]);
        }
        allPoints[allPoints.length - 1] = new Vector2D(endx, endy);

        int firstVertex = 0;
        int lastVertex = allPoints.length;

        int nVerticesOut = lastVertex - firstVertex;
        // Only reached with no interior points; 2 − 2 returns 0 kept interior vertices.
        if (nVerticesOut < 3) {
            return nVerticesOut - 2;
        }
        int verticesIn = lastVertex - firstVertex;
        boolean[] keep = new boolean[verticesIn];
        Arrays.fill(keep, false);
        keep[0] = true;
        keep[keep.length - 1] = true;
        // Keep interior points that lie on the border of the viewport bbox
        for (int ii = firstVertex + 1; ii < lastVertex - 1; ++ii) {
            double d = distanceSqToSegment(allPoints[ii], allPoints[ii - 1], allPoints[ii + 1]);
            // A point exactly on the line through its neighbours is not forced to stay, even when
            // it lies on the box edge.
            if (d > 0d) {
                Vector2D v = allPoints[ii];
                // Interior points exactly on a bbox edge are pinned, so Douglas-Peucker cannot
                // drop them. A null vpbbox pins nothing.
                if (vpbbox!=null && (v.getX() == vpbbox.minX || v.getX() == vpbbox.maxX() || v.getY() == vpbbox.minY || v.getY() == vpbbox.maxY())) {
                    keep[ii - firstVertex] = true;
                }
            }
        }

        // Runs the simplification over the whole array. Points already marked keep stay marked,
        // because douglasPeucker only ever sets flags.
        douglasPeucker(allPoints, tolerance, 0, allPoints.length-1, keep, firstVertex);

        // Find new vertecies number
        nVerticesOut = 0;
        // Compacts kept points to the front in their original order. nVerticesOut temporarily
        // counts the dropped points, which is the shift for each later kept point.
        for (int i = 0; i < verticesIn; i++) {
            if (keep[i]) {
                allPoints[i+firstVertex-nVerticesOut] = allPoints[i+firstVertex];
            } else {
                ++nVerticesOut;
            }
        }
        // Converts the dropped count into the kept count. Subtracting the two fixed endpoints
        // leaves the number of kept interior points.
        nVerticesOut = verticesIn - nVerticesOut;
        int result = nVerticesOut-2;
        if (result == allPoints.length) {
            return result;
        }

        // Writes the kept interior points back into the caller's arrays at indices 0..result−1.
        // Entries beyond result are left unchanged, so callers must read only the first result
        // entries.
        for (int ii = 1; ii < (result+1); ++ii) {
            x[ii-1] = allPoints[ii].getX();
            y[ii-1] = allPoints[ii].getY();
        }

        return result;
    }

    /*
     * Simplify the line using the Douglas-Peucker line simplification algorithm
     */
    private static void douglasPeucker(Vector2D[] inVertices, float tolerance, int first, int last, boolean[] keep, int verticesOffset) {
        // Recurses on the left part and loops on the right part, so recursion depth grows only
        // with the left splits.
        while (first < last) {
            double maxD = 0d;
            int imaxD = first;
            for (int i = first + 1; i < last; ++i) {
                double d = distanceSqToSegment(inVertices[i], inVertices[first], inVertices[last]);
                // Written as a negated <=, so a NaN distance also becomes the candidate. A NaN
                // then fails the tolerance test and ends the loop.
                if (!(d <= maxD)) {
                    maxD = d;
                    imaxD = i;
                }
            }
            // Compares with the squared tolerance because distances are squared. For example,
            // tolerance 0.5 keeps points farther than 0.25 squared units.
            if (maxD > tolerance*tolerance) {
                keep[imaxD-verticesOffset] = true;
                // After marking the farthest point, the left half [first, imaxD] is simplified
                // recursively. The loop then continues on [imaxD, last].
                douglasPeucker(inVertices, tolerance, first, imaxD, keep, verticesOffset);
                first = imaxD;
            } else {
                return;
            }
        }
    }

    private static double squaredNorm(Vector2D v) {
        double x = v.getX();
        double y = v.getY();
        return x*x + y*y;
    }

    /**
     * Computes an Adler32 checksum over the path, the seed and a fixed string.
     * The returned string is 32 characters long: the seed as sixteen hex digits
     * followed by the Adler32 checksum as sixteen hex digits.
     * @return 32 character long ASCII checksum
     */
    public static String checksum(String path, long seed)
    {
        // Do the checksum
        java.util.zip.Checksum chk = new Adler32();

        try {
            // Hashes the UTF-8 path bytes first. verifyChecksum must repeat this exact byte order
            // for the values to match.
            chk.update(path.getBytes("UTF-8"));

            // Encode the seed
            chk.update((byte)seed);
            // The seed goes in as eight bytes, lowest byte first, so every bit of the long affects
            // the checksum.
            chk.update((byte)(seed >>> 8));
            chk.update((byte)(seed >>> 16));
            chk.update((byte)(seed >>> 24));
            chk.update((byte)(seed >>> 32));
            chk.update((byte)(seed >>> 40));
            chk.update((byte)(seed >>> 48));
            chk.update((byte)(seed >>> 56));

            // A fixed sentence is appended after the seed bytes. Both methods must use the
            // identical text.
            chk.update("In a hole in the ground there lived a hobbit.".getBytes("UTF-8"));
        } catch (UnsupportedEncodingException u) 	{
            u.printStackTrace();
            // An empty string is returned on the encoding failure path, in place of the
            // 32-character result.
            return "";
        }

        // Return the checksum
        return String.format("%016x", seed) + String.format("%016x", chk.getValue());
    }

    /**
     * Verifies a checksum created by {@link #checksum(String, long)} for the path and extracts the seed.
     * @param checksum 32 chars long checksum
     * @return the seed, and -1 if the checksum is invalid
     */
    public static long verifyChecksum(String path, String checksum)
    {
        // Decompose the checksum
        long seed = Long.parseLong(checksum.substring(0, 16), 16);
        // The first 16 hex digits are the seed and the next 16 the stored Adler32 value. A string
        // shorter than 32 characters makes substring throw, and non-hex text makes parseLong
        // throw.
        long chk1 = Long.parseLong(checksum.substring(16, 32), 16);

        // Do the checksum
        java.util.zip.Checksum chk = new Adler32();
        try {
            // Recomputes the hash over the same path bytes, seed bytes and fixed sentence, in the
            // same order as checksum.
            chk.update(path.getBytes("UTF-8"));

            // Encode the seed
            chk.update((byte)seed);
            chk.update((byte)(seed >>> 8));
            chk.update((byte)(seed >>> 16));
            chk.update((byte)(seed >>> 24));
            chk.update((byte)(seed >>> 32));
            chk.update((byte)(seed >>> 40));
            chk.update((byte)(seed >>> 48));
            chk.update((byte)(seed >>> 56));

            chk.update("In a hole in the ground there lived a hobbit.".getBytes("UTF-8"));
        } catch (UnsupportedEncodingException u) {
            u.printStackTrace();
            // -1 doubles as the failure signal, in line with the mismatch case below.
            return -1;
        }

        // If the checksum didn't match, it's invalid
        if (chk1 != chk.getValue())
            return -1;

        // Return the seed
        return seed;
    }

    public static Url toFile(String path) {
        GeometryUtil.requireNonNull(path, "path");
        try {
            // The canonical path resolves relative parts against the working directory before
            // parsing. An IOException is rethrown with its message only.
            String canonicalPath = new File(path).getCanonicalPath();
            return Url.parse(canonicalPath);
        } catch (IOException ex) {
            throw new RuntimeException(ex.getMessage());
        }
    }

    public static void require(boolean b, String s) {
        if (!b) {
            // Throws IllegalArgumentException with s as its message whenever the condition is
            // false.
            throw new IllegalArgumentException(s);
        }
    }

    public static void requireNonNull(Object o, String s) {
        if (o == null) {
            // Null is reported as NullArgumentException naming the argument s.
            throw new NullArgumentException(s);
        }
    }

    public static PrintStream utf8PrintStream(OutputStream out, boolean autoFlush) {
        try {
            // Every Java platform must support UTF-8, so the checked exception is turned into an
            // Error instead of being declared.
            return new PrintStream(out, autoFlush, "UTF-8");
        }
        catch (java.io.UnsupportedEncodingException ex) {
            throw new Error("UTF-8 not supported by platform!");
        }
    }
}
