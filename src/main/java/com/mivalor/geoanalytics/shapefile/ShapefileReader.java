package com.mivalor.geoanalytics.shapefile;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import org.locationtech.jts.algorithm.Orientation;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.LineString;
import org.locationtech.jts.geom.LinearRing;
import org.locationtech.jts.geom.Polygon;

/**
 * Reads the records of a .shp stream one by one: points, polylines (as MultiLineStrings) and polygons
 * (as MultiPolygons; a clockwise ring starts a polygon, a counter-clockwise ring is a hole in the last one).
 * The stream is not closed.
 */
public final class ShapefileReader {
    private static final int FILE_CODE = 9994;

    private final DataInputStream in;
    private final int shapeType;
    private final GeometryFactory geometryFactory = new GeometryFactory();

    public ShapefileReader(InputStream stream) throws IOException, ShapefileException {
        this.in = new DataInputStream(stream);
        final ByteBuffer header = read(100);
        if (header.getInt(0) != FILE_CODE) {
            throw new ShapefileException("Not a shapefile: the file code is " + header.getInt(0) + ".");
        }
        header.order(ByteOrder.LITTLE_ENDIAN);
        shapeType = header.getInt(32);
    }

    /**
     * @return the geometry of the next record, an empty one for a null shape, or null at the end.
     */
    public Geometry readNext() throws IOException, ShapefileException {
        final byte[] recordHeader = new byte[8];
        final int first = in.read(recordHeader);
        if (first <= 0) {
            return null;
        }
        in.readFully(recordHeader, first, 8 - first);
        final ByteBuffer content = read(2 * ByteBuffer.wrap(recordHeader).getInt(4)).order(ByteOrder.LITTLE_ENDIAN);
        final int type = content.getInt(0);
        switch (type % 10) {
            case 0:
                return shapeType % 10 == 1 ? geometryFactory.createPoint()
                        : shapeType % 10 == 3 ? geometryFactory.createMultiLineString() : geometryFactory.createMultiPolygon();
            case 1:
                return geometryFactory.createPoint(new Coordinate(content.getDouble(4), content.getDouble(12)));
            case 3:
                return geometryFactory.createMultiLineString(readParts(content).stream()
                        .map(geometryFactory::createLineString).toArray(LineString[]::new));
            case 5:
                return toMultiPolygon(readParts(content));
            default:
                throw new ShapefileException("Shape type " + type + " is not supported.");
        }
    }

    // The parts of a polyline or polygon record: box, part count, point count, part starts, points
    private static List<Coordinate[]> readParts(ByteBuffer content) {
        final int numParts = content.getInt(36);
        final int numPoints = content.getInt(40);
        final int pointsStart = 44 + 4 * numParts;
        final List<Coordinate[]> parts = new ArrayList<>();
        for (int p = 0; p < numParts; p++) {
            final int start = content.getInt(44 + 4 * p);
            final int end = p + 1 < numParts ? content.getInt(48 + 4 * p) : numPoints;
            final Coordinate[] coordinates = new Coordinate[end - start];
            for (int i = start; i < end; i++) {
                coordinates[i - start] = new Coordinate(content.getDouble(pointsStart + 16 * i), content.getDouble(pointsStart + 16 * i + 8));
            }
            parts.add(coordinates);
        }
        return parts;
    }

    private Geometry toMultiPolygon(List<Coordinate[]> rings) {
        final List<Polygon> polygons = new ArrayList<>();
        LinearRing shell = null;
        final List<LinearRing> holes = new ArrayList<>();
        for (Coordinate[] ring : rings) {
            if (shell != null && Orientation.isCCW(ring)) {
                holes.add(geometryFactory.createLinearRing(ring));
                continue;
            }
            if (shell != null) {
                polygons.add(geometryFactory.createPolygon(shell, holes.toArray(new LinearRing[0])));
                holes.clear();
            }
            shell = geometryFactory.createLinearRing(ring);
        }
        if (shell != null) {
            polygons.add(geometryFactory.createPolygon(shell, holes.toArray(new LinearRing[0])));
        }
        return geometryFactory.createMultiPolygon(polygons.toArray(new Polygon[0]));
    }

    private ByteBuffer read(int length) throws IOException, ShapefileException {
        final byte[] bytes = new byte[length];
        try {
            in.readFully(bytes);
        } catch (EOFException e) {
            throw new ShapefileException("The shapefile ends within a record.");
        }
        return ByteBuffer.wrap(bytes);
    }
}
