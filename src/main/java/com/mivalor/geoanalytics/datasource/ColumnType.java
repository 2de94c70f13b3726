/*
 * Fixed set of value kinds a column can hold, scalar or geometric.
 */
package com.mivalor.geoanalytics.datasource;

public enum ColumnType {
        STRING, INT, NUMBER, BOOLEAN, POINT, LINE, POLYGON, WKT
    }
