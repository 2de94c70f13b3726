package com.mivalor.geoanalytics.datasource;

import java.util.Arrays;
import java.util.List;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.CoordinateFilter;

/**
 * Transforms coordinates of a CRS to WGS84 longitude/latitude, in place. Geographic CRSs are taken as
 * WGS84; of the projected ones, the (pseudo) Mercator projection on the WGS84 sphere is supported.
 */
public final class ProjectionFilter implements CoordinateFilter {
    private static final double RADIUS = 6378137.0;

    private final boolean geographic;
    private final double centralMeridian;
    private final double falseEasting;
    private final double falseNorthing;

    public ProjectionFilter(Crs crs) throws DatasetException {
        geographic = crs.name.equals("GEOGCS") || crs.equals(Crs.DEFAULT);
        final Crs projection = find(crs, "PROJECTION");
        final Crs authority = find(crs, "AUTHORITY");
        final List<String> webMercator = Arrays.asList("EPSG:3857", "EPSG:3785", "EPSG:900913", "EPSG:102100", "EPSG:102113");
        // A Mercator_1SP is Web Mercator only by its EPSG code: on the WGS84 ellipsoid (EPSG:3395) it is not supported
        final boolean mercator = webMercator.contains(crs.name)
                || (authority != null && authority.children.size() > 1 && webMercator.contains("EPSG:" + authority.children.get(1).name))
                || (crs.name.equals("PROJCS") && projection != null && !projection.children.isEmpty()
                    && projection.children.get(0).name.toLowerCase().matches(".*(mercator_auxiliary_sphere|pseudo_mercator).*"));
        if (!geographic && !mercator) {
            throw new DatasetException("The CRS " + crs + " is not supported. Please convert the data to WGS84 (EPSG:4326).");
        }
        centralMeridian = parameter(crs, "central_meridian");
        falseEasting = parameter(crs, "false_easting");
        falseNorthing = parameter(crs, "false_northing");
    }

    @Override
    public void filter(Coordinate coordinate) {
        if (!geographic) {
            final double x = coordinate.x - falseEasting;
            final double y = coordinate.y - falseNorthing;
            coordinate.x = Math.toDegrees(x / RADIUS) + centralMeridian;
            coordinate.y = Math.toDegrees(2 * Math.atan(Math.exp(y / RADIUS)) - Math.PI / 2);
        }
    }

    // The value of the WKT node PARAMETER["name", value], 0 when absent
    private static double parameter(Crs crs, String name) {
        for (Crs child : crs.children) {
            if (child.name.equals("PARAMETER") && child.children.size() > 1 && child.children.get(0).name.equalsIgnoreCase(name)) {
                return Double.parseDouble(child.children.get(1).name);
            }
        }
        return 0;
    }

    private static Crs find(Crs crs, String name) {
        for (Crs child : crs.children) {
            if (child.name.equals(name)) {
                return child;
            }
        }
        return null;
    }
}
