package com.mivalor.geoanalytics.datasource;

import java.util.Map;

/**
 * The columns of an inline table that hold its geometry, from its "tableFields" (key first, then the geometry
 * column, or the latitude and longitude columns for the geometry type POINTLATLON).
 */
public final class GeometryColumns {
    private final String geometryColumn;
    private final String xColumn;
    private final String yColumn;

    public GeometryColumns(Map metadata) {
        final String tableFields = BaseDatasetReader.getParamOrDefault("tableFields", metadata, "");
        final String[] fields = tableFields.split(",");
        if ("POINTLATLON".equalsIgnoreCase((String) metadata.get("geometryType")) && fields.length > 2) {
            geometryColumn = null;
            yColumn = fields[1].trim();
            xColumn = fields[2].trim();
        } else {
            geometryColumn = fields.length > 1 ? fields[1].trim() : null;
            xColumn = null;
            yColumn = null;
        }
    }

    public String getGeometryColumn() {
        return geometryColumn;
    }

    /** @return the longitude column, or null when the geometry is in one column. */
    public String getXColumn() {
        return xColumn;
    }

    /** @return the latitude column, or null when the geometry is in one column. */
    public String getYColumn() {
        return yColumn;
    }
}
