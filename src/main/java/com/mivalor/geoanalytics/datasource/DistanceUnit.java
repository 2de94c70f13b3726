/*
 * Enum with two constants naming a distance's unit.
 */
package com.mivalor.geoanalytics.datasource;

public enum DistanceUnit {
    METERS,
    DEGREES
}
