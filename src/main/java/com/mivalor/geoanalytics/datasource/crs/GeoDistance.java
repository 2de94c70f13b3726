package com.mivalor.geoanalytics.datasource.crs;

/**
 * Great-circle distance between two WGS84 longitude/latitude points.
 */
public final class GeoDistance {

    private static final double EARTH_RADIUS = 6371008.8;

    private GeoDistance() {}

    /**
     * @return the distance in meters (haversine formula on a sphere).
     */
    public static double distance(double lon1, double lat1, double lon2, double lat2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * EARTH_RADIUS * Math.asin(Math.min(1.0, Math.sqrt(a)));
    }
}
