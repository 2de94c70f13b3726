package com.mivalor.geoanalytics.shapefile;

/**
 * A shapefile that can not be read.
 */
public final class ShapefileException extends Exception {

    public ShapefileException(String message) {
        super(message);
    }
}
