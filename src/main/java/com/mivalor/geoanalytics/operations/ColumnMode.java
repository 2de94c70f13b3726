/*
 * Mode recorded by OperationResult.addColumn, where only REPLACE changes behaviour by clearing
 * earlier columns.
 */
package com.mivalor.geoanalytics.operations;

public enum ColumnMode {
    NONE,
    PREPEND,
    REPLACE
}
