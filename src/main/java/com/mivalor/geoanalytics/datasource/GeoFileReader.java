/*
 * Loads a GeoJSON or GML file from a url into one table. Each feature becomes a row, with its
 * geometry in one geometry column and its properties as further columns. The format comes from the
 * type parameter, or from the url's ending when the type is auto. Unless expectedGeomType names a
 * kind, the first feature with a point, line or polygon fixes the kind, and features of any other
 * kind are skipped. The CRS is read from the file only when isAutoCrs allows it.
 */
package com.mivalor.geoanalytics.datasource;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Map;

import javax.xml.parsers.SAXParserFactory;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.locationtech.jts.geom.GeometryFactory;

/**
 * Reads a GeoJSON or GML file: one row per feature with its properties, and its geometry in the column
 * "&lt;dataset&gt;_Geometry". A dataset holds one kind of geometry: the expected one, or that of the first feature.
 */
public final class GeoFileReader extends BaseDatasetReader {
    private final String url;
    private final String encoding;
    private final String datasetName;
    private final String layerName;
    private final TableBuilder builder;
    private final GeometryFactory geometryFactory = new GeometryFactory();
    private String expectedGeomType;

    public GeoFileReader(Map params) {
        super(params);
        url = requireParam("url", params, "GEOFILE dataset");
        encoding = getParamOrDefault("encoding", params, "UTF-8");
        datasetName = (String) params.get("_datasetName");
        // With no dataset name, the geometry column is plain Geometry.
        layerName = datasetName == null ? "Geometry" : datasetName + "_Geometry";
        builder = new TableBuilder((String) params.get("keyField"));
        // Lower-cased to compare with the kinds point, line and polygon; auto is replaced by the
        // first kind seen.
        expectedGeomType = getParamOrDefault("expectedGeomType", params, "auto").toLowerCase();
    }

    /**
     * @return true for the type geojson or gml, or for the type auto and a url ending in .geojson, .json or .gml
     */
    public static boolean isGeoFile(Map params) {
        final String format = formatOf(params);
        return "gml".equals(format) || "geojson".equals(format);
    }

    private static String formatOf(Map params) {
        final String type = getParamOrDefault("type", params, "auto").toLowerCase();
        final String url = getParamOrDefault("url", params, "").toLowerCase();
        if (!type.equals("auto")) {
            return type;
        }
        // Any url ending in json selects geojson, so both .geojson and .json match. 'a.gml' gives
        // gml, and 'a.txt' gives '', which isGeoFile rejects.
        return url.endsWith(".gml") ? "gml" : url.endsWith("json") ? "geojson" : "";
    }

    @Override
    public Dataset create() {
        try (InputStream in = new BufferedInputStream(SourceUtils.openConnection(url).getInputStream())) {
            SourceUtils.skipUtf8Bom(in, encoding);
            if ("gml".equals(formatOf(params))) {
                final GmlHandler handler = new GmlHandler("featureMember", builder, layerName, isAutoCrs());
                final SAXParserFactory factory = SAXParserFactory.newInstance();
                factory.setNamespaceAware(true);
                factory.newSAXParser().parse(in, handler);
                if (isAutoCrs()) {
                    crs = handler.getCrs();
                }
            } else {
                readGeoJson((JSONObject) new JSONParser().parse(new InputStreamReader(in, encoding)));
            }
        } catch (IOException e) {
            throw new DatasetException("Failed to load " + url + ". " + e.getMessage());
        } catch (DatasetException e) {
            throw e;
        } catch (Exception e) {
            throw new DatasetException("Failed to parse the file " + url + ": " + e.getMessage(), e);
        }
        final Dataset dataset = builder.buildSnapshot(datasetName);
        // The request parameters are kept as the dataset's metadata.
        dataset.setMetadata(params);
        return dataset;
    }

    private void readGeoJson(JSONObject root) {
        final JSONObject crsObject = (JSONObject) root.get("crs");
        // Only properties.name of the GeoJSON crs member is read, e.g. 'EPSG:4326'.
        if (crsObject != null && isAutoCrs() && crsObject.get("properties") instanceof JSONObject) {
            crs = (String) ((JSONObject) crsObject.get("properties")).get("name");
        }
        if ("FeatureCollection".equals(root.get("type"))) {
            for (Object feature : (JSONArray) root.get("features")) {
                readFeature((JSONObject) feature);
            }
        } else if ("Feature".equals(root.get("type"))) {
            readFeature(root);
        } else {
            final JSONObject feature = new JSONObject();
            feature.put("geometry", root);
            readFeature(feature);
        }
    }

    private void readFeature(JSONObject feature) {
        final JSONObject geometry = (JSONObject) feature.get("geometry");
        final String type = geometry == null ? "" : (String) geometry.get("type");
        // A feature without geometry gets kind '', which never equals the expected kind, so it is
        // skipped along with its properties.
        final Object coordinates = geometry == null ? null : geometry.get("coordinates");
        // Multi forms share the kind of their single forms. MultiPoint and GeometryCollection get
        // '' and are skipped.
        final String kind = type.equals("Point") ? "point" : type.endsWith("LineString") ? "line" : type.endsWith("Polygon") ? "polygon" : "";
        if (expectedGeomType.equals("auto") && !kind.isEmpty()) {
            expectedGeomType = kind;
        }
        // Only features of the fixed kind are added, so a mixed file loses the features of every
        // other kind.
        if (!kind.equals(expectedGeomType)) {
            return;
        }
        if (kind.equals("point")) {
            builder.addPoint(layerName, SourceUtils.toPoint(geometryFactory, coordinates));
        } else if (kind.equals("line")) {
            builder.addLine(layerName, SourceUtils.toMultiLineString(geometryFactory, coordinates));
        } else {
            builder.addPolygon(layerName, SourceUtils.toMultiPolygon(geometryFactory, coordinates));
        }
        final JSONObject properties = (JSONObject) feature.get("properties");
        if (properties != null) {
            for (Object entry : properties.entrySet()) {
                final String name = (String) ((Map.Entry) entry).getKey();
                final Object value = ((Map.Entry) entry).getValue();
                if (value == null) {
                    // A null keeps the column's existing type, or makes a new column a string
                    // column.
                    builder.addNull(name, builder.getColumnType(name) == null ? ColumnType.STRING : builder.getColumnType(name));
                } else if (value instanceof Long && (Long) value == ((Long) value).intValue() && builder.getColumnType(name) != ColumnType.NUMBER) {
                    builder.addInteger(name, ((Long) value).intValue());
                } else if (value instanceof Number) {
                    builder.addNumber(name, ((Number) value).doubleValue());
                } else if (value instanceof Boolean) {
                    builder.addBoolean(name, (Boolean) value);
                } else {
                    // Nested objects and arrays are stored as their toString text.
                    builder.addString(name, value instanceof String ? (String) value : value.toString());
                }
            }
        }
        // Each kept feature ends its row here, even one with no properties.
        builder.finishRow();
    }
}
