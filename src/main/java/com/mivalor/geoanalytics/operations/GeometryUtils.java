/*
 * Converts values to and from a unit's base unit by its factor, and builds JTS multi-geometries
 * from the posList text of a ConfigNode. Both parse methods use parseCoordinates and a shared
 * static GeometryFactory, and each wraps a single line string or polygon.
 */
package com.mivalor.geoanalytics.operations;

import app.config.xml.ConfigNode;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.LineString;
import org.locationtech.jts.geom.MultiLineString;
import org.locationtech.jts.geom.MultiPolygon;
import org.locationtech.jts.geom.Polygon;

public final class GeometryUtils {
    private static GeometryFactory factory = new GeometryFactory();

    /**
     * Multiplies by the unit's factor, so 2 Kilometers gives 2000.0 and 1 Miles gives 1609.34.
     */
    public static double toBaseUnit(double input, Unit unit) {
        return input * unit.factor;
    }

    public static double fromBaseUnit(double input, Unit unit) {
        return input / unit.factor;
    }

    public static MultiLineString parseMultiLineString(ConfigNode geometry) {
        Coordinate[] coords = parseCoordinates(geometry, false);
        LineString[] strings = new LineString[] { factory.createLineString(coords) };
        return factory.createMultiLineString(strings);
    }

    public static MultiPolygon parseMultiPolygon(ConfigNode geometry) {
        Coordinate[] coords = parseCoordinates(geometry, true);
        Polygon[] strings = new Polygon[] { factory.createPolygon(coords) };
        return factory.createMultiPolygon(strings);
    }

    // posList is a space separated list of y x pairs; polygon rings are closed if needed
    private static Coordinate[] parseCoordinates(ConfigNode geometry, boolean isPolygon) {
        // A null node or a posList without any space yields an empty coordinate array.
        if (geometry == null) {
            return new Coordinate[0];
        } else {
            String string = geometry.getString("posList");
            if (!string.contains(" ")) {
                return new Coordinate[0];
            } else {
                String[] coordSplit = string.split(" ");
                boolean includeStartPoint = false;
                // A polygon is open when the first token pair differs from the last pair, and then
                // one extra slot is reserved for the closing point.
                if (isPolygon && (!coordSplit[0].equals(coordSplit[coordSplit.length - 2]) || !coordSplit[1].equals(coordSplit[coordSplit.length - 1]))) {
                    includeStartPoint = true;
                }

                // Four or fewer tokens means two points or fewer, which this treats as no polygon.
                if (isPolygon && coordSplit.length <= 4) {
                    return new Coordinate[0];
                } else {
                    // For an open polygon "1 2 3 4 5 6", there are 3 pairs plus 1 closing slot,
                    // giving 4 coordinates.
                    Coordinate[] coordinates = new Coordinate[includeStartPoint ? coordSplit.length / 2 + 1 : coordSplit.length / 2];

                    for(int i = 0; i < coordSplit.length; i += 2) {
                        // Tokens are read as y then x, so "52 4" becomes x=4, y=52, and an odd
                        // token count runs past the array end.
                        coordinates[i / 2] = new Coordinate(Double.parseDouble(coordSplit[i + 1]), Double.parseDouble(coordSplit[i]));
                    }

                    if (isPolygon && (!coordSplit[0].equals(coordSplit[coordSplit.length - 2]) || !coordSplit[1].equals(coordSplit[coordSplit.length - 1]))) {
                        if (includeStartPoint) {
                            // The closing slot reuses the same Coordinate object as the first
                            // point.
                            coordinates[coordinates.length - 1] = coordinates[0];
                        }
                    }

                    return coordinates;
                }
            }
        }
    }
}
