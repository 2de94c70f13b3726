/*
 * Holds the public constant ONE and a private array of ONE and TWO.
 */
package com.mivalor.geoanalytics.operations;

public final class Constants {
    public static final int ONE = 1;
    private static int TWO = 2;
    private static final int[] VALUES = new int[] { ONE, TWO };
}
