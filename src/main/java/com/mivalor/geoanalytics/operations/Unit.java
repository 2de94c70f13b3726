/*
 * Time and distance units, each with a factor to its base unit of seconds or meters, a time flag
 * and a precision.
 */
package com.mivalor.geoanalytics.operations;

public enum Unit {
    Seconds(true, 1.0D, 0),
    Minutes(true, 60.0D, 0),
    Hours(true, 3600.0D, 2),
    Meters(false, 1.0D, 0),
    Yards(false, 0.9144D, 0),
    Kilometers(false, 1000.0D, 2),
    Miles(false, 1609.34D, 2);

    boolean timeBased;
    double factor;
    int precision;

    private Unit(boolean timeBased, double factor, int precision) {
        this.timeBased = timeBased;
        this.factor = factor;
        this.precision = precision;
    }

    /**
     * Returns the constant's name twice.
     */
    final String[] getLabels() {
        return new String[]{this.toString(), this.toString()};
    }
}
