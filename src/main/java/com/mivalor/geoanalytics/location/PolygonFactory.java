package com.mivalor.geoanalytics.location;

import java.util.ArrayList;

import com.mivalor.areafiltering.GeometryUtil;
import org.apache.log4j.Logger;
import org.locationtech.jts.algorithm.PointLocation;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.LinearRing;
import org.locationtech.jts.geom.MultiPolygon;
import org.locationtech.jts.geom.Polygon;
import org.locationtech.jts.geom.PrecisionModel;

/**
 * A factory to create polygons.
 */
public final class PolygonFactory
{

    /**
     * SRID 4326 with floating precision. Coordinates are stored with x as longitude and y as
     * latitude, the order the input pairs use.
     */
    private final GeometryFactory
            geometryFactory = new GeometryFactory (new PrecisionModel (PrecisionModel.FLOATING), 4326);
    private static Logger logger = Logger.getLogger ("com.mivalor.geoanalytics.location.PolygonFactory");

    /**
     * Parses the multi-polygon.
     * 
     * @param input - the polygon input string, like so: [[[110,48.5894],[110,49],[110.0574,49],...]].
     * @return the parsed multi-polygon.
     */
    public final MultiPolygon parse (final String input)
    {
        final ArrayList
                parts = new ArrayList (), coords = new ArrayList ();

        // The input is an outer bracket holding rings, and each ring is a bracketed list of
        // [lon,lat] pairs. The first ring is always taken as an outer ring.
        expect ('[', input, 0);
        int pos = PolygonFactory.parseRing (input, 1, coords);
        Coordinate[] outer = (Coordinate[]) coords.toArray (new Coordinate[coords.size ()]);
        // This call is not guarded, so if the first ring cannot form a linear ring, the exception
        // leaves parse.
        LinearRing outerRing = this.geometryFactory.createLinearRing (outer);
        coords.clear ();

        char c = input.charAt (pos);
        if (c == ',') pos++;

        final ArrayList innerRings = new ArrayList ();
        for (;;)
        {
            pos = PolygonFactory.parseRing (input, pos, coords);
            // parseRing adds nothing when the next char is not '[', and that marks the end of the
            // ring list.
            if (coords.isEmpty ()) break;
            final Coordinate[] inner = (Coordinate[]) coords.toArray (new Coordinate[coords.size ()]);

            final LinearRing ir;
            try
            {
                ir = this.geometryFactory.createLinearRing (inner);
            }
            catch (Exception e)
            {
                // A ring that cannot form a linear ring, e.g. one with fewer than four points or
                // that is not closed, is dropped, and parsing goes on with the next ring.
                PolygonFactory.logger.warn ("Invalid inner ring skipped. " + e.getMessage ());
                coords.clear ();

                c = input.charAt (pos);
                if (c == ',') pos++;
                continue;
            }
            // a ring lying inside the current outer ring is a hole, otherwise it starts a new polygon
            if (PointLocation.isInRing (inner[inner.length / 2], outer)
                    && PointLocation.isInRing (inner[inner.length / 2 - 1], outer)) innerRings.add (ir);
            else
            {
                // Only the latest outer ring is tested, and only by two vertices near the middle,
                // e.g. indexes 2 and 1 for five points. A ring outside it closes the current
                // polygon with the holes gathered so far and becomes the next outer ring.
                parts.add (this.geometryFactory.createPolygon (outerRing, (LinearRing[]) innerRings.toArray (new LinearRing[innerRings.size ()])));
                innerRings.clear ();

                outerRing = ir;
                outer = inner;
            }
            coords.clear ();

            c = input.charAt (pos);
            if (c == ',') pos++;
        }
        PolygonFactory.expect (']', input, pos);
        // The last open polygon is added only here, after the closing bracket has been checked.
        parts.add (this.geometryFactory.createPolygon (outerRing, (LinearRing[]) innerRings.toArray (new LinearRing[innerRings.size ()])));

        final MultiPolygon result = this.geometryFactory.createMultiPolygon ((Polygon[]) parts.toArray (new Polygon[parts.size ()]));
        return result;
    }

    /**
     * Parses a ring.
     * 
     * @param s - the polygons coordinates
     * @param pos - the offset to start at
     * @param result - the result
     * @return the index to continue at.
     */
    private static int parseRing (String s, int pos, ArrayList result)
    {
        char c = s.charAt (pos);
        // If the string does not start with '[' here, pos is returned unchanged and nothing is
        // added. Callers treat the empty list as the end marker.
        if (c != '[') return pos;
        pos++;

        for (;;)
        {
            final int start = pos;
            c = s.charAt (pos);
            if (c == '[')
            {
                pos++;
                final int endLon = PolygonFactory.skipNumber (s, pos);
                final double lon = GeometryUtil.parseCommaDecimal (s.substring (pos, endLon));
                pos = endLon;
                PolygonFactory.expect (',', s, pos++);

                final int endLat = PolygonFactory.skipNumber (s, pos);
                final double lat = GeometryUtil.parseCommaDecimal (s.substring (pos, endLat));
                pos = endLat;
                PolygonFactory.expect (']', s, pos++);

                result.add (new Coordinate (lon, lat));
            }
            // no further coordinate pair, so the ring has to end here
            if (pos == start)
            {
                // This is reached when no pair was read at this position, so the ring has to close
                // here. The returned index points past its ']'.
                PolygonFactory.expect (']', s, pos++);
                return pos;
            }
            c = s.charAt (pos);
            if (c == ',') pos++;
        }
    }

    /**
     * Expects a certain char at the given int position.
     * 
     * @param c - the char
     * @param s - the input string
     * @param pos - the position to check at.
     */
    private static void expect (char c, String s, int pos)
    {
        // Throws an unchecked exception. An index past the end of the string throws
        // StringIndexOutOfBoundsException instead.
        if (s.charAt (pos) != c) throw new RuntimeException ("Expected " + c);
    }

    /**
     * Skips past a number, starting one character after the given offset.
     * 
     * @param s - the input string
     * @param pos - the start offset
     * @return the end offset
     */
    private static int skipNumber (String s, int pos)
    {
        // The first char is taken without a check, so a leading minus sign is consumed. After that
        // only digits and '.' are accepted, so "-12.5" ends at the next ',' or ']', and exponent
        // forms are not read.
        pos++;
        for (;;)
        {
            final char c = s.charAt (pos);
            if (!Character.isDigit (c) && (c != '.')) return pos;
            pos++;
        }
    }

}
