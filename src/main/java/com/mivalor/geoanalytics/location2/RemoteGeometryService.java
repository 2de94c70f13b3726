/*
 * Exports named locations from a remote lookup service into a table. exportLocations delegates to
 * exportLocationList with no names, no suffix and the LocationDbId id column. exportLocationList
 * asks the LocationClient for area or point geometries, reads the tab-separated text reply line by
 * line and writes one table row per line. When no data lines come back, it only declares the
 * columns, so the result still has its schema.
 */
package com.mivalor.geoanalytics.location2;

import com.mivalor.geoanalytics.datasource.ColumnType;
import com.mivalor.geoanalytics.datasource.DatasetException;
import com.mivalor.geoanalytics.datasource.SourceUtils;
import com.mivalor.geoanalytics.datasource.TableBuilder;
import com.mivalor.geoanalytics.net.LocationClient;
import com.mivalor.geoanalytics.operations.QueryException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.json.simple.parser.JSONParser;
import org.locationtech.jts.geom.GeometryFactory;

public final class RemoteGeometryService extends GeoNameLookup {
    private static Logger log = Logger.getLogger("com.mivalor.geoanalytics.location.RemoteGeometryService");
    /**
     * Shared by every export call on this instance to turn parsed JSON into JTS points and
     * multipolygons.
     */
    private final GeometryFactory geometryFactory = new GeometryFactory();
    private final JSONParser parser = new JSONParser();

    private LocationClient client;

    public RemoteGeometryService(String identifier, LocationClient client) {
        super(identifier);
        this.client = client;
    }

    @Override
    public final void exportLocations(String types, String countries, TableBuilder builder, String tableName, boolean isShape, int limit) {
        exportLocationList(types, countries, "", new ArrayList(), "LocationDbId", builder, tableName, isShape, limit);
    }

    @Override
    public final void exportLocationList(String types, String countries, String suffix, List names, String outIdColumn, TableBuilder tableBuilder, String requestedName, boolean useMultiPolygon, int maxAmbiguous)
    {
        try {
            // The service is asked for 'area' geometries when multipolygons are wanted and 'point'
            // geometries otherwise; the same flag picks the geometry column type below.
            String geometryType = useMultiPolygon ? "area" : "point";

            try (InputStream inputStream = this.client.lookupLocation(names, suffix, types, countries, geometryType)) {
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"))) {
                    // the first line is a tab separated header
                    String headerLine = reader.readLine();
                    headerLine.split("\t");
                    String line;

                    // Reading stops at the first empty line or at end of stream. If the first data
                    // line is empty or missing, the empty-schema branch runs instead.
                    if ((line = reader.readLine()) != null && !line.isEmpty()) {
                        while (line != null && !line.isEmpty()) {
                            // Fields by position: 0 id or name, 1 geometry as JSON, 2 name, 3
                            // country code, 4 and 5 admin codes, 6 location type. A line with
                            // fewer than seven fields fails and is reported as a malformed result.
                            String[] parsed = line.split("\t");

                            // The first field goes to LocationDbId only when that exact id column
                            // was requested; any other outIdColumn value writes it to a Name
                            // column.
                            if ("LocationDbId".equals(outIdColumn)) {
                                tableBuilder.addString("LocationDbId", parsed[0]);
                            } else {
                                tableBuilder.addString("Name", parsed[0]);
                            }

                            Object jsonGeometry = parser.parse(parsed[1]);

                            if (useMultiPolygon) {
                                tableBuilder.addPolygon(requestedName + "_Geometry", SourceUtils.toMultiPolygon(geometryFactory, jsonGeometry));
                            } else {
                                tableBuilder.addPoint(requestedName + "_Geometry", SourceUtils.toPoint(geometryFactory, jsonGeometry));
                            }

                            tableBuilder.addString(requestedName + "_Name", parsed[2]);
                            tableBuilder.addString("CountryIso2", parsed[3]);
                            tableBuilder.addString(requestedName + "_Adm1Code", parsed[4]);
                            tableBuilder.addString(requestedName + "_Adm2Code", parsed[5]);
                            tableBuilder.addString("LocationDbType", parsed[6]);
                            tableBuilder.finishRow();
                            line = reader.readLine();
                        }
                    } else {
                        // Declares the same columns a data row would fill, with the geometry typed
                        // POLYGON or POINT, so code using the table sees the full schema on an
                        // empty result.
                        try {
                            if ("LocationDbId".equals(outIdColumn)) {
                                tableBuilder.ensureColumn("LocationDbId", ColumnType.STRING);
                            } else {
                                tableBuilder.ensureColumn("Name", ColumnType.STRING);
                            }

                            tableBuilder.ensureColumn(requestedName + "_Name", ColumnType.STRING);
                            tableBuilder.ensureColumn("LocationDbType", ColumnType.STRING);
                            tableBuilder.ensureColumn("CountryIso2", ColumnType.STRING);
                            tableBuilder.ensureColumn(requestedName + "_Adm1Code", ColumnType.STRING);
                            tableBuilder.ensureColumn(requestedName + "_Adm2Code", ColumnType.STRING);
                            tableBuilder.ensureColumn(requestedName + "_Geometry", useMultiPolygon ? ColumnType.POLYGON : ColumnType.POINT);
                        } catch (DatasetException e) {
                            throw new RuntimeException("Failed to create empty dataset.", e);
                        }
                    }
                } catch (Exception e) {
                    // Any failure while reading or converting the reply, including the
                    // RuntimeException from the empty-schema branch, is logged and rethrown as a
                    // malformed-result error.
                    log.error(e);
                    throw new RuntimeException("Malformed result from server, could not parse.", e);
                }
            }
        } catch (QueryException | IOException e) {
            // Failures from the lookup request itself or from closing the stream are logged and
            // rethrown unchecked.
            log.error(e);
            throw new RuntimeException(e);
        }
    }
}
