/*
 * Runs one query over JDBC and copies each row, column by column, into a TableBuilder. Each SQL
 * type decides which typed add is called. The configured geometry column is parsed instead, and
 * POINTLATLON adds a point column built from two text columns. When no row is read, the columns
 * are declared anyway, so the result keeps its shape. The built table then goes to locateNames.
 */
package com.mivalor.geoanalytics.datasource;

import com.mivalor.geoanalytics.location2.GeoNameLookup;
import com.mivalor.geoanalytics.net.DatabaseConnector;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Map;

/**
 * Reads a table, or the rows of a SELECT, from a JDBC database. Numbers and booleans keep their types,
 * the geometry column is read in the form of the geometry type (WKT by default).
 */
final class DatabaseReader extends BaseDatasetReader {
    private final GeoNameLookup geoNames;
    /**
     * A negative limit reads all rows.
     */
    private final int limit;
    /**
     * When set, no row is read, and only the empty-result column setup runs.
     */
    private final boolean headerOnly;

    DatabaseReader(Map params, GeoNameLookup geoNames, int limit, boolean headerOnly) {
        super(params);
        this.geoNames = geoNames;
        this.limit = limit;
        this.headerOnly = headerOnly;
    }

    @Override
    public Dataset create() {
        final String name = (String) params.get("_datasetName");
        // The url is required; a tableField, when given, takes precedence over selectField.
        final String url = requireParam("url", params, "DATABASE data source " + name);
        final String table = getParamOrDefault("tableField", params, null);
        final String query = table != null ? "SELECT * FROM " + table
                : requireParam("selectField", params, "DATABASE data source " + name + " without a tableField");
        final String geometryType = getParamOrDefault("geometryType", params, "WKT").toUpperCase();
        // Splitting with -1 keeps empty entries. For example, keyField "Id" and geometryField
        // "Lat,Lon" give ["Id","Lat","Lon"], while no geometryField gives ["Id",""], so
        // geometryField is then "".
        final String[] fields = (getParamOrDefault("keyField", params, "") + "," + getParamOrDefault("geometryField", params, "")).split(",", -1);
        final String geometryField = fields.length > 1 ? fields[1].trim() : "";
        final TableBuilder builder = new TableBuilder(fields[0].trim());

        // try-with-resources closes the result set and then the connection, even when a row fails.
        try (Connection connection = DatabaseConnector.connect(url, (String) params.get("userField"), (String) params.get("passwordField"));
             ResultSet rows = DatabaseConnector.executeQuery(connection, query)) {
            final ResultSetMetaData meta = rows.getMetaData();
            int count = 0;
            // headerOnly and the limit are checked before rows.next(), so with limit 2 the loop
            // stops after the second row without fetching a third.
            while (!headerOnly && (limit < 0 || count < limit) && rows.next()) {
                count++;
                // Describes the current row, e.g. "row 3 of Sales", and is passed with each
                // geometry so parsing errors can name the row.
                final String where = "row " + count + " of " + name;
                for (int i = 1; i <= meta.getColumnCount(); i++) {
                    final String column = meta.getColumnLabel(i);
                    final ColumnType type = columnType(meta.getColumnType(i));
                    if (column.equals(geometryField) && CsvTable.isGeometry(geometryType)) {
                        CsvTable.addGeometry(builder, column, geometryType, rows.getString(i), where);
                    } else if (rows.getObject(i) == null) {
                        builder.addNull(column, type);
                    } else if (type == ColumnType.INT) {
                        builder.addInteger(column, rows.getInt(i));
                    } else if (type == ColumnType.NUMBER) {
                        builder.addNumber(column, rows.getDouble(i));
                    } else if (type == ColumnType.BOOLEAN) {
                        builder.addBoolean(column, rows.getBoolean(i));
                    } else {
                        builder.addString(column, rows.getString(i));
                    }
                }
                if ("POINTLATLON".equals(geometryType)) {
                    // POINTLATLON needs two names in geometryField: the second and third entries
                    // of fields are read as text and passed to addLatLon in that order, and with
                    // only one name fields[2] is out of range.
                    CsvTable.addLatLon(builder, name + "_Geometry", rows.getString(fields[1].trim()), rows.getString(fields[2].trim()), where);
                }
                builder.finishRow();
            }
            // An empty result gets the columns of a filled one: the key as text, the point of POINTLATLON
            for (int i = 1; i <= meta.getColumnCount() && count == 0; i++) {
                final String column = meta.getColumnLabel(i);
                // The count == 0 condition in the loop makes this run only when no row was added.
                builder.ensureColumn(column, column.equals(geometryField) && CsvTable.isGeometry(geometryType)
                        ? CsvTable.columnType(geometryType) : column.equals(fields[0].trim()) ? ColumnType.STRING : columnType(meta.getColumnType(i)));
            }
            if (count == 0 && "POINTLATLON".equals(geometryType)) {
                builder.ensureColumn(name + "_Geometry", ColumnType.POINT);
            }
        } catch (SQLException e) {
            // Wrapping the SQLException keeps it as the cause, so callers handle one
            // DatasetException type.
            throw new DatasetException("Could not read from the database: " + e.getMessage(), e);
        }

        return locateNames(builder.build(name), geometryType, geometryField, geoNames);
    }

    /**
     * Maps a java.sql.Types code to a column type; any code not listed, such as dates or text,
     * becomes STRING and is read with getString.
     */
    private static ColumnType columnType(int sqlType) {
        switch (sqlType) {
            case Types.INTEGER:
            case Types.SMALLINT:
            case Types.TINYINT:
                return ColumnType.INT;
            // BIGINT can exceed the int range of getInt, so it is read with getDouble as a NUMBER;
            // values beyond 2^53 lose precision.
            case Types.BIGINT:
            case Types.DECIMAL:
            case Types.NUMERIC:
            case Types.FLOAT:
            case Types.REAL:
            case Types.DOUBLE:
                return ColumnType.NUMBER;
            case Types.BOOLEAN:
            case Types.BIT:
                return ColumnType.BOOLEAN;
            default:
                return ColumnType.STRING;
        }
    }
}
