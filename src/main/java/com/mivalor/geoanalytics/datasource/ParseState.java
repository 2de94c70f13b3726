package com.mivalor.geoanalytics.datasource;

/**
 * States of the GML parser.
 */
final class ParseState {
    /**
     * The states in order: outside a feature, inside one, inside its geometry.
     */
    static final int OUTSIDE = 0;
    static final int IN_FEATURE = 1;
    static final int IN_GEOMETRY = 2;

    private ParseState() {}
}
