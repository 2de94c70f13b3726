package com.mivalor.geoanalytics.datasource;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A coordinate reference system: an EPSG code ("EPSG:4326"), or a node of a WKT definition whose
 * children are its parameters (see {@link Transform2D#parseWkt(String)}).
 */
public final class Crs {
    /** WGS84 longitude/latitude, the CRS of every loaded dataset. */
    public static final Crs DEFAULT = new Crs("EPSG:4326");

    private static final Pattern EPSG = Pattern.compile("(?i)(?:EPSG:|urn:ogc:def:crs:EPSG:[^:]*:)(\\d+)");
    private static final double METERS_PER_DEGREE = 111319.4907932;

    final String name;
    final List<Crs> children = new ArrayList<>();

    Crs(String name) {
        this.name = name;
    }

    public static Crs parse(String text) throws DatasetException {
        final String crs = text.trim();
        final Matcher epsg = EPSG.matcher(crs);
        if (epsg.matches()) {
            return new Crs("EPSG:" + Integer.parseInt(epsg.group(1)));
        }
        if (crs.matches("(?i)urn:ogc:def:crs:OGC:[^:]*:CRS84")) {
            return DEFAULT;
        }
        if (crs.indexOf('[') > 0) {
            return Transform2D.parseWkt(crs);
        }
        throw new DatasetException("Unknown CRS: " + text);
    }

    public boolean isGeographic() {
        return "GEOGCS".equals(name) || equals(DEFAULT);
    }

    public double metersPerDegree() {
        return METERS_PER_DEGREE;
    }

    /** The length of a degree of longitude relative to a degree of latitude at the given latitude. */
    public static double latitudeScale(double latitude) {
        return Math.cos(Math.toRadians(latitude));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Crs && name.equals(((Crs) o).name) && children.equals(((Crs) o).children);
    }

    @Override
    public int hashCode() {
        return name.hashCode() * 31 + children.hashCode();
    }

    @Override
    public String toString() {
        return children.isEmpty() ? name : name + children;
    }
}
