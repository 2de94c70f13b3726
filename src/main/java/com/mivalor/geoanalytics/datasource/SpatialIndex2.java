package com.mivalor.geoanalytics.datasource;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.CoordinateFilter;
import org.locationtech.jts.geom.Envelope;

/**
 * Projects longitude/latitude coordinates onto a plane in meters around the centre of a dataset
 * (sinusoidal projection), so that distances between nearby projected geometries are in meters.
 */
public final class SpatialIndex2 implements CoordinateFilter {
    private final double centerX;
    private final double centerY;
    private final double metersPerDegree;

    public SpatialIndex2(Dataset dataset) {
        final Envelope envelope = dataset.getEnvelope();
        centerX = envelope.isNull() ? 0 : envelope.centre().x;
        centerY = envelope.isNull() ? 0 : envelope.centre().y;
        metersPerDegree = dataset.getCrs().metersPerDegree();
    }

    @Override
    public void filter(Coordinate coordinate) {
        coordinate.x = (coordinate.x - centerX) * metersPerDegree * Crs.latitudeScale(coordinate.y);
        coordinate.y = (coordinate.y - centerY) * metersPerDegree;
    }
}
