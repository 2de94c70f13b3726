package com.mivalor.geoanalytics.datasource;

import com.mivalor.geoanalytics.location2.GeoNameLookup;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import org.locationtech.jts.geom.MultiPolygon;
import org.locationtech.jts.geom.Point;

/**
 * A dataset of names looked up in the location service: the key column holds each name as it was sent,
 * the other columns its geometry, name, country and administrative areas.
 */
public final class NameLookup extends Dataset {
    private final String type;
    private final String country;
    private final String suffix;
    private final boolean area;
    private final String tableName;
    private final GeoNameLookup geoNames;
    private List<String> names = new ArrayList<>();

    /**
     * @param type       location type codes, comma-separated ("" = any)
     * @param country    country codes, comma-separated ("" = any)
     * @param suffix     appended by the location service to every name
     * @param name       the name of this dataset
     * @param resultType "area" for polygons, else points
     * @param keyField   the name of the key column
     * @param tableName  the prefix of the result columns
     * @param geoNames   the location service
     */
    public NameLookup(String type, String country, String suffix, String name, String resultType,
                      String keyField, String tableName, GeoNameLookup geoNames) {
        super(name,
                new String[] { keyField, tableName + "_Geometry", tableName + "_Name", "CountryIso2",
                        tableName + "_Adm1Code", tableName + "_Adm2Code", "LocationDbType" },
                new ColumnType[] { ColumnType.STRING, "area".equalsIgnoreCase(resultType) ? ColumnType.POLYGON : ColumnType.POINT,
                        ColumnType.STRING, ColumnType.STRING, ColumnType.STRING, ColumnType.STRING, ColumnType.STRING },
                keyField,
                new Object[] { new String[0], "area".equalsIgnoreCase(resultType) ? new MultiPolygon[0] : new Point[0],
                        new String[0], new String[0], new String[0], new String[0], new String[0] });
        this.type = type == null ? "" : type;
        this.country = country == null ? "" : country;
        this.suffix = suffix == null ? "" : suffix;
        this.area = "area".equalsIgnoreCase(resultType);
        this.tableName = tableName;
        this.geoNames = geoNames;
    }

    /** Looks up the names and holds the found locations. */
    public void lookup(List<String> names) {
        setNames(names);
        execute(buildRequest());
    }

    public void addKeyValues(List<String> keyValues) {
        lookup(keyValues);
    }

    public void setNames(List<String> names) {
        this.names = names;
    }

    /** @return the distinct names to look up. */
    public List<String> buildRequest() {
        final LinkedHashSet<String> distinct = new LinkedHashSet<>();
        for (String name : names) {
            if (name != null && !name.isEmpty()) {
                distinct.add(name);
            }
        }
        return new ArrayList<>(distinct);
    }

    /**
     * Looks up the names in the location service and holds the found locations.
     * @return the name of the column that holds their geometries
     */
    public String execute(List<String> request) {
        final TableBuilder builder = new TableBuilder("Name");
        geoNames.exportLocationList(type, country, suffix, request, "Name", builder, tableName, area, -1);
        final Dataset found = builder.build(getName());
        data[0] = found.getObjectColumn("Name");
        for (int i = 1; i < data.length; i++) {
            data[i] = found.getObjectColumn(getColumnNames()[i]);
        }
        return getColumnNames()[1];
    }

    /** @return the names that were found, in the order of the rows. */
    public String[] getNames() {
        return getStringColumn(0);
    }

    public Point[] getPoints(String geometryColumn) {
        return getPointColumn(geometryColumn);
    }
}
