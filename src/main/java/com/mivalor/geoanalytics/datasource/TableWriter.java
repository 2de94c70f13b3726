/*
 * Stateless static helpers that print to a PrintStream. writeTable and writeTableVersioned both go
 * through writeRows, which formats every cell by its column's type and flushes at the end. Numbers
 * and coordinates share one plain decimal form, and geometries are written as nested bracketed
 * coordinate lists.
 */
package com.mivalor.geoanalytics.datasource;

import java.io.PrintStream;
import java.math.BigDecimal;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.LineString;
import org.locationtech.jts.geom.Point;
import org.locationtech.jts.geom.Polygon;

/**
 * Writes tables as tab-separated text: a line of column names, a line of column types, a line per row,
 * then the footer line when there is one.
 */
public final class TableWriter {

    private TableWriter() {
    }

    public static void writeString(String text, PrintStream out) {
        out.print(text);
        out.print('\n');
    }

    public static void writeError(PrintStream out, String message) {
        // The leading '*' marks the line as an error; it is flushed at once so it is not left in a
        // buffer.
        out.print('*');
        writeString(message, out);
        out.flush();
    }

    public static void writeLineBreak(PrintStream out) {
        out.print('\n');
    }

    /** Writes the names and types of the dataset's columns, without rows. */
    public static void writeTable(Dataset dataset, PrintStream out) {
        // A row count of 0 means the array of null columns is never read.
        writeRows(dataset.getColumnNames(), dataset.getColumnTypes(), new Object[dataset.getColumnCount()], 0, out, null);
    }

    public static void writeTableVersioned(Dataset dataset, PrintStream out, String footer) {
        final Object[] columns = new Object[dataset.getColumnCount()];
        for (int i = 0; i < columns.length; i++) {
            // writeRows casts each column to Object[], so getObjectColumn must return arrays with
            // at least getRowCount entries.
            columns[i] = dataset.getObjectColumn(i);
        }
        writeRows(dataset.getColumnNames(), dataset.getColumnTypes(), columns, dataset.getRowCount(), out, footer);
    }

    public static void writeRows(String[] names, ColumnType[] types, Object[] columns, int rows, PrintStream out, String footer) {
        // Column names are joined as they are, without the escaping that STRING cells get.
        writeString(String.join("\t", names), out);
        for (int i = 0; i < types.length; i++) {
            out.print(i == 0 ? "" : "\t");
            out.print(types[i].name());
        }
        out.print('\n');
        for (int row = 0; row < rows; row++) {
            for (int i = 0; i < columns.length; i++) {
                out.print(i == 0 ? "" : "\t");
                // columns and types are matched by index, so both arrays must have the same length
                // and order.
                out.print(formatValue(((Object[]) columns[i])[row], types[i]));
            }
            out.print('\n');
        }
        if (footer != null) {
            writeString(footer, out);
        }
        out.flush();
    }

    private static String formatValue(Object value, ColumnType type) {
        // A null cell becomes an empty field, whatever its type.
        if (value == null) {
            return "";
        }
        switch (type) {
            case INT:
            case NUMBER:
                // Both numeric types share one format, so an INT 5 prints "5" and a NUMBER 2.50
                // prints "2.5".
                return formatNumber(((Number) value).doubleValue());
            case POINT:
            case LINE:
            case POLYGON:
                final StringBuilder sb = new StringBuilder();
                appendGeometry((Geometry) value, sb);
                return sb.toString();
            case STRING:
                // Backslashes are doubled first, so the backslashes added for tab and newline are
                // not doubled again. A value a<TAB>b becomes the four characters a\tb, and a\b
                // becomes a\\b.
                return value.toString().replace("\\", "\\\\").replace("\t", "\\t").replace("\n", "\\n");
            default:
                // Other types, such as BOOLEAN, use their toString form.
                return value.toString();
        }
    }

    private static String formatNumber(double value) {
        // BigDecimal.valueOf throws on NaN and infinities, so these print as Java's "NaN",
        // "Infinity" and "-Infinity".
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            return Double.toString(value);
        }
        // stripTrailingZeros and toPlainString avoid exponents and trailing zeros, so 100.0 prints
        // "100", 1.0E7 prints "10000000" and 0.0001 prints "0.0001".
        return BigDecimal.valueOf(value).stripTrailingZeros().toPlainString();
    }

    // A collection of one part is written as that part
    private static void appendGeometry(Geometry geometry, StringBuilder sb) {
        // A point prints as [x,y], a line as [[x,y],...], and a polygon as a bracketed list of
        // rings with the shell first. For example, a unit triangle prints
        // [[[0,0],[1,0],[1,1],[0,0]]].
        if (geometry instanceof Point) {
            appendCoordinate(geometry.getCoordinate(), sb);
            return;
        }
        if (geometry instanceof LineString) {
            appendCoordinates(geometry.getCoordinates(), sb);
            return;
        }
        if (geometry instanceof Polygon) {
            final Polygon polygon = (Polygon) geometry;
            sb.append('[');
            appendCoordinates(polygon.getExteriorRing().getCoordinates(), sb);
            for (int i = 0; i < polygon.getNumInteriorRing(); i++) {
                sb.append(',');
                appendCoordinates(polygon.getInteriorRingN(i).getCoordinates(), sb);
            }
            sb.append(']');
            return;
        }
        if (geometry.getNumGeometries() == 1) {
            appendGeometry(geometry.getGeometryN(0), sb);
            return;
        }
        // Several parts are wrapped in one more pair of brackets; a collection with no parts
        // prints "[]".
        sb.append('[');
        for (int i = 0; i < geometry.getNumGeometries(); i++) {
            sb.append(i == 0 ? "" : ",");
            appendGeometry(geometry.getGeometryN(i), sb);
        }
        sb.append(']');
    }

    private static void appendCoordinates(Coordinate[] coordinates, StringBuilder sb) {
        sb.append('[');
        for (int i = 0; i < coordinates.length; i++) {
            sb.append(i == 0 ? "" : ",");
            appendCoordinate(coordinates[i], sb);
        }
        sb.append(']');
    }

    private static void appendCoordinate(Coordinate coordinate, StringBuilder sb) {
        // x is written before y, through the same number format as cells.
        sb.append('[').append(formatNumber(coordinate.x)).append(',').append(formatNumber(coordinate.y)).append(']');
    }
}
