/*
 * Builds a dataset from separated text, taken either inline from the query or read from a url,
 * with configurable field, record and quote separators. The first record gives the column names,
 * and each later row adds one value per header column. The geometry column is parsed as GeoJSON
 * coordinates or WKT, or a point is built from separate latitude and longitude columns. Repeated
 * records can be dropped, and in header-only mode no rows are read but every column is still
 * declared. The finished table passes through locateNames together with the name lookup service.
 */
package com.mivalor.geoanalytics.datasource;

import com.mivalor.geoanalytics.location2.GeoNameLookup;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.json.simple.parser.JSONParser;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.LineString;
import org.locationtech.jts.geom.MultiLineString;
import org.locationtech.jts.geom.MultiPolygon;
import org.locationtech.jts.geom.Point;
import org.locationtech.jts.geom.Polygon;
import org.locationtech.jts.io.WKTReader;

/**
 * Reads a separated text table: the inline data of an INLINE data source, or the file that a CSV data
 * source's url names. The first record holds the column names.
 */
final class CsvTable extends BaseDatasetReader {
    private final GeoNameLookup geoNames;
    private final boolean headerOnly;
    private static final GeometryFactory geometryFactory = new GeometryFactory();

    CsvTable(Map params, GeoNameLookup geoNames, boolean headerOnly) {
        super(params);
        this.geoNames = geoNames;
        this.headerOnly = headerOnly;
    }

    @Override
    public Dataset create() {
        // The INLINE main type takes its text from the query's inline block; any other type reads
        // the url.
        final boolean inline = "inline".equalsIgnoreCase((String) params.get("_mainType"));
        final String name = (String) params.get("_datasetName");
        final String geometryType = getParamOrDefault("geometryType", params, "POINT").toUpperCase();
        // Inline sources list the key and geometry field names (and, for POINTLATLON, latitude and
        // longitude) in tableFields; url sources build the same shape from keyField and
        // geometryField. Splitting with -1 keeps the empty entries, so an absent geometryField
        // gives ["", ""].
        final String[] fields = inline
                ? requireParam("tableFields", params, "inline data source " + name).split(",")
                : (getParamOrDefault("keyField", params, "") + "," + getParamOrDefault("geometryField", params, "")).split(",", -1);
        final String keyField = fields[0].trim();
        // The geometry field is "" when only one field is named.
        final String geometryField = fields.length > 1 ? fields[1].trim() : "";

        // Defaults are a tab between fields, a newline between records, and double quotes around
        // fields.
        final List<List<String>> records = parseRecords(inline ? (String) params.get("_inlineData") : readUrl(),
                separator("fieldSeparator", "TAB"), separator("recordSeparator", "NEWLINE"), separator("stringQuotes", "DOUBLEQUOTE"));
        // Text that is empty, or holds only record separators, gives no records at all.
        if (records.isEmpty()) {
            throw new DatasetException("The data source " + name + " has no header line.");
        }
        final List<String> header = records.get(0);
        final TableBuilder builder = new TableBuilder(keyField);
        final Set<List<String>> seen = new HashSet<>();
        // With loadDistinct YES, a record whose field list equals an earlier one, value for value
        // and in order, is skipped.
        final boolean distinct = "YES".equalsIgnoreCase((String) params.get("loadDistinct"));
        // For POINTLATLON, the second and third field names are looked up once in the header to
        // find the latitude and longitude positions; each is -1 if absent.
        final int latitude = "POINTLATLON".equals(geometryType) ? header.indexOf(fields[1].trim()) : -1;
        final int longitude = "POINTLATLON".equals(geometryType) ? header.indexOf(fields[2].trim()) : -1;
        // Row 0 is the header; in header-only mode no row is read at all.
        for (int row = 1; row < records.size() && !headerOnly; row++) {
            final List<String> record = records.get(row);
            if (distinct && !seen.add(record)) {
                continue;
            }
            for (int i = 0; i < header.size(); i++) {
                // A short record gives null for its missing trailing columns. Fields beyond the
                // header are ignored.
                final String value = i < record.size() ? record.get(i) : null;
                // Only the geometry field, and only for a single-column geometry type, is parsed.
                // Every other column is stored as text, including under POINTLATLON.
                if (header.get(i).equals(geometryField) && isGeometry(geometryType)) {
                    addGeometry(builder, geometryField, geometryType, value, "row " + row + " of " + name);
                } else {
                    builder.addString(header.get(i), value);
                }
            }
            if ("POINTLATLON".equals(geometryType)) {
                // The POINTLATLON point goes into an extra column '<name>_Geometry'. A missing
                // column or field passes null, which makes addLatLon fail with the row named.
                addLatLon(builder, name + "_Geometry", latitude < 0 || latitude >= record.size() ? null : record.get(latitude),
                        longitude < 0 || longitude >= record.size() ? null : record.get(longitude), "row " + row + " of " + name);
            }
            builder.finishRow();
        }
        // A table without rows still has its columns
        if (headerOnly || records.size() == 1) {
            for (String column : header) {
                builder.ensureColumn(column, column.equals(geometryField) && isGeometry(geometryType) ? columnType(geometryType) : ColumnType.STRING);
            }
            if ("POINTLATLON".equals(geometryType)) {
                builder.ensureColumn(name + "_Geometry", ColumnType.POINT);
            }
        }

        return locateNames(builder.build(name), geometryType, geometryField, geoNames);
    }

    /** @return true for the geometry types held in one column as text. */
    static boolean isGeometry(String geometryType) {
        // POINTLATLON is not among these, since its point comes from two columns.
        return Arrays.asList("POINT", "LINE", "POLYGON", "WKT").contains(geometryType);
    }

    static ColumnType columnType(String geometryType) {
        // Any other type, including WKT, maps to POINT.
        return "LINE".equals(geometryType) ? ColumnType.LINE : "POLYGON".equals(geometryType) ? ColumnType.POLYGON : ColumnType.POINT;
    }

    /** Adds the geometry that the text gives in the form of the geometry type; where names the row in errors. */
    static void addGeometry(TableBuilder builder, String column, String geometryType, String value, String where) {
        // Blank text gives a null of the column's type.
        if (value == null || value.trim().isEmpty()) {
            builder.addNull(column, columnType(geometryType));
            return;
        }
        try {
            // Single WKT lines and polygons are wrapped into one-member multi geometries. Anything
            // that is not a point, line or polygon must be a MultiPolygon, or the cast fails and
            // is reported below.
            if ("WKT".equals(geometryType)) {
                final Geometry geometry = new WKTReader(geometryFactory).read(value);
                if (geometry instanceof Point) {
                    builder.addPoint(column, (Point) geometry);
                } else if (geometry instanceof LineString) {
                    builder.addLine(column, geometryFactory.createMultiLineString(new LineString[] { (LineString) geometry }));
                } else if (geometry instanceof MultiLineString) {
                    builder.addLine(column, (MultiLineString) geometry);
                } else if (geometry instanceof Polygon) {
                    builder.addPolygon(column, geometryFactory.createMultiPolygon(new Polygon[] { (Polygon) geometry }));
                } else {
                    builder.addPolygon(column, (MultiPolygon) geometry);
                }
                return;
            }
            // The other types read the text as JSON coordinates for SourceUtils.
            final Object json = new JSONParser().parse(value);
            if ("POINT".equals(geometryType)) {
                builder.addPoint(column, SourceUtils.toPoint(geometryFactory, json));
            } else if ("LINE".equals(geometryType)) {
                builder.addLine(column, SourceUtils.toMultiLineString(geometryFactory, json));
            } else {
                builder.addPolygon(column, SourceUtils.toMultiPolygon(geometryFactory, json));
            }
        } catch (Exception e) {
            // Every failure, parse errors and failed casts alike, becomes a DatasetException
            // naming the type, the value and the row.
            throw new DatasetException("Could not read the " + geometryType + " geometry '" + value + "' of " + where + ".", e);
        }
    }

    static void addLatLon(TableBuilder builder, String column, String latitude, String longitude, String where) {
        try {
            // Coordinate takes x then y, so longitude goes first: latitude '52.5' and longitude
            // '13.4' give POINT (13.4 52.5). Null or non-numeric text ends in the DatasetException
            // below.
            builder.addPoint(column, geometryFactory.createPoint(new Coordinate(
                    Double.parseDouble(longitude.trim()), Double.parseDouble(latitude.trim()))));
        } catch (RuntimeException e) {
            throw new DatasetException("Could not read the latitude '" + latitude + "' and longitude '" + longitude + "' of " + where + ".", e);
        }
    }

    private String readUrl() {
        final String url = requireParam("url", params, "CSV data source " + params.get("_datasetName"));
        final String encoding = getParamOrDefault("encoding", params, "UTF-8");
        try (InputStream in = new BufferedInputStream(SourceUtils.openConnection(url).getInputStream())) {
            SourceUtils.skipUtf8Bom(in, encoding);
            return IOUtils.toString(in, encoding);
        } catch (IOException e) {
            throw new DatasetException("Could not read " + url + ": " + e.getMessage(), e);
        }
    }

    private String separator(String param, String defaultValue) {
        final String value = getParamOrDefault(param, params, defaultValue);
        // Known names map to their characters; any other value is used literally, so '|' works as
        // a separator.
        switch (value.toUpperCase()) {
            case "TAB": return "\t";
            case "NEWLINE": return "\n";
            case "DOUBLEQUOTE": return "\"";
            case "SINGLEQUOTE": return "'";
            case "COMMA": return ",";
            case "SEMICOLON": return ";";
            default: return value;
        }
    }

    /** Splits the text into records of fields; a quoted field may hold separators, and two quotes stand for one. */
    static List<List<String>> parseRecords(String text, String field, String record, String quote) {
        final List<List<String>> records = new ArrayList<>();
        List<String> current = new ArrayList<>();
        StringBuilder value = new StringBuilder();
        boolean quoted = false;
        int i = 0;
        while (i < text.length()) {
            if (quoted) {
                // Inside quotes, a doubled quote adds one quote and a single quote ends the
                // quoting. Separators here are plain text.
                if (text.startsWith(quote + quote, i)) {
                    value.append(quote);
                    i += 2 * quote.length();
                } else if (text.startsWith(quote, i)) {
                    quoted = false;
                    i += quote.length();
                } else {
                    value.append(text.charAt(i++));
                }
            } else if (!quote.isEmpty() && value.length() == 0 && text.startsWith(quote, i)) {
                quoted = true;
                i += quote.length();
            } else if (text.startsWith(field, i)) {
                current.add(value.toString());
                value = new StringBuilder();
                i += field.length();
            } else if (text.startsWith(record, i) || ("\n".equals(record) && text.startsWith("\r\n", i))) {
                i += text.charAt(i) == '\r' ? 2 : record.length();
                current.add(value.toString());
                value = new StringBuilder();
                // A record that is a single empty field is a blank line and is dropped, so
                // 'a\n\nb\n' gives two records.
                if (current.size() > 1 || !current.get(0).isEmpty()) {
                    records.add(current);
                }
                current = new ArrayList<>();
            } else {
                value.append(text.charAt(i++));
            }
        }
        // The last record needs no closing separator.
        current.add(value.toString());
        if (current.size() > 1 || !current.get(0).isEmpty()) {
            records.add(current);
        }
        return records;
    }
}
