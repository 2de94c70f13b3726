/*
 * Turns a map of string options into a loaded Dataset and describes, as JSON, the dataset types a
 * caller may choose. loadDataset checks the requested type with the Authorizer, picks a reader by
 * type (and for geofile by probing the parameters in a fixed order), and reprojects any result
 * whose CRS is not the default. describeTypes joins prebuilt static JSON descriptors, plus an
 * inline descriptor built on each call, for only the types the Authorizer allows. The Authorizer
 * and ServiceRegistry given to the constructor are shared by both paths.
 */
package com.mivalor.geoanalytics.datasource;

import com.mivalor.geoanalytics.data.Authorizer;
import com.mivalor.geoanalytics.data.RequestContext;
import com.mivalor.geoanalytics.data.ServiceException;
import com.mivalor.geoanalytics.data.ServiceRegistry;
import com.mivalor.geoanalytics.operations.Constants;
import com.mivalor.geoanalytics.operations.Parameter;
import com.mivalor.geoanalytics.operations.TransformOperation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public final class DatasetCatalog {
    private static final String[] allTypes = { "locationservice", "file", "inline", "bigdata", "localfile", "plus" };

    /**
     * Gates both loading and listing of dataset types.
     */
    private final Authorizer authorizer;
    /**
     * Supplies the default geometry service to the database and csv readers and is passed whole to
     * the location service reader.
     */
    private final ServiceRegistry registry;
    private final int limit;

    public DatasetCatalog(Authorizer authorizer, ServiceRegistry registry, int limit) {
        this.authorizer = authorizer;
        this.limit = limit;
        this.registry = registry;
    }

    /**
     * Load a dataset from the map of options. Every parameter value is a string.
     * The parameter "_mainType" selects the dataset type: geofile, csv, inline, locationservice or database.
     * A dataset that is not in the default crs is projected before it is returned.
     */
    public final Dataset loadDataset(Map params, RequestContext requestContext, StringBuilder messageBuffer, boolean allowSimplifiedGeometries) throws ServiceException {
        String type;
        String url;

        type = (String) params.get("_mainType");
        // A missing type becomes "", so the authorizer and the switch never see null; if "" is
        // allowed, it reaches the default case and fails as an unknown type.
        if (type == null)
            type = "";

        // The check runs on the type exactly as given, before any reader is created, so a refused
        // type never opens a source.
        if (!authorizer.isAllowedStrict(type, true)) {
            throw new DatasetException("You are not allowed to use the " + type + " dataset type.");
        }

        if ((url = (String) params.get("url")) != null)
            url.startsWith("jdbc");

        Dataset dataSet = null;

        // Matching is on the lowercase type, so "GEOFILE" and "geofile" choose the same reader.
        switch (type.toLowerCase()) {
            case "geofile":
                // The probes run in this order and the first match wins, so a parameter map that
                // passes more than one check is read by the earlier reader.
                if (GeoJsonDataSource.isGeoJsonSource(params))
                    dataSet = new GeoJsonDataSource(params).build();
                else if (ShapefileZipDataSource.isShapeFileZip(params))
                    dataSet = new ShapefileZipDataSource(params).build();
                else if (GeoFileReader.isGeoFile(params))
                    dataSet = new GeoFileReader(params).build();
                else if (LocationServiceReader.isLocationService(params))
                    dataSet = new LocationServiceReader(params).build();
                else if (DxfReader.isDxfSource(params))
                    dataSet = new DxfReader(params).build();
                else {
                    String tp = (String) params.get("type");
                    // The error names the explicit "type" parameter or, failing that, the URL's
                    // extension including the dot: a url ending "roads.kml" gives ".kml". With no
                    // dot in the URL, or no URL, the message shows null.
                    if (tp == null && url != null && url.lastIndexOf('.') >= 0)
                        tp = url.substring(url.lastIndexOf('.'), url.length());

                    throw new DatasetException("Can not read the GEOFILE of type " + tp + " only possible to read files of the types geojson, shp, gml.");
                }
                break;
            case "locationservice":
                String serviceName = BaseDatasetReader.getParamOrDefault("serviceName", params, "default");
                dataSet = new LocationDbDataSource(params, registry, allowSimplifiedGeometries, -1).build();
                break;
            case "database":
                // This check uses the lowercase name, while the earlier one used the type as the
                // caller wrote it.
                if (!authorizer.isAllowedStrict("database", true))
                    throw new DatasetException("This server do not support database connections. It can be enabled in the module configuration.");
                // The -1 and the default geometry service are passed to DatabaseReader as they
                // stand.
                dataSet = new DatabaseReader(params, registry.getGeometryService("default"), -1, allowSimplifiedGeometries).build();
                break;
            case "inline":
            // Inline data and csv files share the CsvTable reader.
            case "csv":
                dataSet = new CsvTable(params, registry.getGeometryService("default"), allowSimplifiedGeometries).build();
                // This removes the entry from the caller's map, so the map must be mutable; an
                // unmodifiable map throws UnsupportedOperationException here.
                params.remove("_inlineData");
                messageBuffer.append(new StringBuilder(64));
                break;
            default:
                throw new DatasetException("Unknown dataset type: " + type);
        }

        Crs crs = dataSet.getCrs();
        // Only datasets whose CRS differs from Crs.DEFAULT are transformed; others are returned as
        // built.
        if (!crs.equals(Crs.DEFAULT)) {
            // The metadata is read before the transform and set on the dataset it returns, so the
            // projected result carries the source's metadata.
            Map metadata = dataSet.getMetadata();
            TransformOperation transformOperation = new TransformOperation(dataSet, new ProjectionFilter(crs));
            // Only the first dataset of the transform result is kept.
            dataSet = transformOperation.execute().getDatasets().get(0);
            dataSet.setMetadata(metadata);
        }
        return dataSet;
    }

    /**
     * Shared by several descriptors; its default "Auto" matches the reader's case-insensitive auto
     * check.
     */
    private static final Parameter crsParameter = new Parameter("crs", "string", "CRS").setDefaultValue("Auto").markOptional();

    /**
     * Built once when the class loads. Each option is a pair of stored value and display label,
     * and the first option list gives the geometry kind with AREA as default.
     */
    private static final String locationServiceJson = Parameter.toOperationJson("LOCATIONSERVICE", "Standard areas and points",
            new Parameter("geometry", "string", "Geometry kind").setOptions(
                    new String[] { "POINT", "Point" },
                    new String[] { "AREA", "Area" }).setDefaultValue("AREA"),
            new Parameter("type", "string", "Type of data").setOptions(
                    new String[] { "AADM1", "Adm 1 Area" },
                    new String[] { "AADM2", "Adm 2 Area" },
                    new String[] { "AADM3", "Adm 3 Area" },
                    new String[] { "AADM4", "Adm 4 Area" },
                    new String[] { "AADM5", "Adm 5 Area" },
                    new String[] { "XFAAC", "Airport Code FAAC" },
                    new String[] { "XIATA", "Airport Code IATA" },
                    new String[] { "XICAO", "Airport Code ICAO" },
                    new String[] { "PPPLC", "Capital" },
                    new String[] { "P*", "City, Place" },
                    new String[] { "LCONT", "Continent" },
                    new String[] { "APCLI", "Country" },
                    new String[] { "XCISO2", "Country Code ISO 2" },
                    new String[] { "XCISO3", "Country Code ISO 3" },
                    new String[] { "H*", "Lake, Canal etc" },
                    new String[] { "XPC", "Postal Code" },
                    new String[] { "L*", "Zone, Tract, Landuse etc" }
            ).setDefaultValue("APCLI"),
            new Parameter("country", "string", "Country code(s)").markOptional(),
            new Parameter("serviceName", "string", "Name of service").markOptional().setDefaultValue("default")
    );

    /**
     * Descriptor for file sources; its "type" options mirror the readers probed in the geofile
     * branch, with "auto" as default.
     */
    private static final String geofileJson =
            Parameter.toOperationJson("GEOFILE", "File based geo dataset",
                    new Parameter("url", "string", "URL"),
                    new Parameter("keyField", "string", "Key Field").markOptional(),
                    new Parameter("type", "string", "File Type").markOptional().setOptions(
                            new String[] { "auto", "Auto" },
                            new String[] { "geojson", "GeoJSON" },
                            new String[] { "gml", "GML" },
                            new String[] { "esrijson", "EsriJson" },
                            new String[] { "shape", "ESRI shape file" },
                            new String[] { "dxf", "AutoCAD DXF file" }
                    ).setDefaultValue("auto"),
                    new Parameter("expectedGeomType", "string", "Expected Geometry Type").markOptional().setOptions(
                            new String[] { "auto", "Auto" },
                            new String[] { "point", "Point" },
                            new String[] { "line", "Line" },
                            new String[] { "polygon", "Polygon" }
                    ).setDefaultValue("auto"),
                    new Parameter("encoding", "string", "Character Encoding").markOptional(),
                    crsParameter
            );

    /**
     * Descriptor for separated text files; the LOCATIONNAMED geometry types are the ones
     * BaseDatasetReader.locateNames resolves by place name.
     */
    private static final String csvJson =
            Parameter.toOperationJson("CSV", "Separated text file",
                    new Parameter("url", "string", "URL"),
                    new Parameter("keyField", "string", "Key Field").markOptional(),
                    new Parameter("geometryField", "string", "Geometry Field").markOptional(),
                    new Parameter("geometryType", "string", "Geometry Type").markOptional().setOptions(
                            new String[] { "POINT", "Point" },
                            new String[] { "LINE", "Line" },
                            new String[] { "POLYGON", "Polygon" },
                            new String[] { "POINTLATLON", "Latitude and Longitude Point" },
                            new String[] { "WKT", "WKT formatted geometries" },
                            new String[] { "LOCATIONNAMEDPOINT", "Location Named Point" },
                            new String[] { "LOCATIONNAMEDAREA", "Location Named Area" },
                            new String[] { "NONE", "None" }
                    ).setDefaultValue("POINT"),
                    new Parameter("suffix", "string", "Location ID Suffix").markOptional(),
                    new Parameter("encoding", "string", "Character Encoding").setDefaultValue("UTF-8"),
                    new Parameter("fieldSeparator", "string", "Field Separator").setDefaultValue("TAB"),
                    new Parameter("recordSeparator", "string", "Record Separator").setDefaultValue("NEWLINE"),
                    new Parameter("stringQuotes", "string", "String Quotes").setDefaultValue("DOUBLEQUOTE"),
                    crsParameter
            );

    /**
     * Descriptor for database tables; unlike csv, its geometry type defaults to WKT.
     */
    private static final String databaseJson =
            Parameter.toOperationJson("DATABASE", "Connect to Database",
                    new Parameter("url", "string", "URL"),
                    new Parameter("userField", "string", "Database user name").markOptional(),
                    new Parameter("passwordField", "string", "Database password").markOptional(),
                    new Parameter("tableField", "string", "Table").markOptional(),
                    new Parameter("selectField", "string", "Select statement").markOptional(),
                    new Parameter("keyField", "string", "Key Field").markOptional(),
                    new Parameter("geometryField", "string", "Geometry Field").markOptional(),
                    new Parameter("geometryType", "string", "Geometry Type").markOptional().setOptions(
                            new String[] { "WKT", "WKT formatted geometries" },
                            new String[] { "POINT", "Point" },
                            new String[] { "LINE", "Line" },
                            new String[] { "POLYGON", "Polygon" },
                            new String[] { "POINTLATLON", "Latitude and Longitude Point" },
                            new String[] { "LOCATIONNAMEDPOINT", "Location Named Point" },
                            new String[] { "LOCATIONNAMEDAREA", "Location Named Area" },
                            new String[] { "NONE", "None" }
                    ).setDefaultValue("WKT"),
                    new Parameter("suffix", "string", "Location ID Suffix").markOptional(),
                    crsParameter
            );

    /**
     * get a json description of the accepted types
     *
     * @return json
     */
    public final String describeTypes(RequestContext requestContext, int expertMode) {
        // A DatasetException from any call in this block is rethrown wrapped in a
        // RuntimeException, so callers need not declare it.
        try {
            StringBuilder buffer = new StringBuilder("[");
            // Listing passes false as the second argument, where loadDataset passes true.
            if (authorizer.isAllowedStrict("locationservice", false)) // only appear as an option if it's actually allowed
                buffer.append(locationServiceJson).append(',');
            if (authorizer.isAllowedStrict("geofile", false))
                buffer.append(geofileJson).append(',');

            if (authorizer.isAllowedStrict("csv", false))
                buffer.append(csvJson).append(',');

            if (authorizer.isAllowedStrict("database", false))
                buffer.append(databaseJson).append(',');

            if (authorizer.isAllowedStrict("inline", false)) {
                // The inline descriptor is built on each call because its fields depend on
                // expertMode.
                List<Parameter> ps = new ArrayList<>();
                // Only when expertMode equals Constants.ONE are the table name and field list
                // offered, and they come before the shared fields.
                if (expertMode == Constants.ONE) {
                    ps.add(new Parameter("tableName", "string", "Table Name").markOptional());
                    ps.add(new Parameter("tableFields", "string", "Table Fields (key,geometry,...)"));
                }

                ps.addAll(Arrays.asList(
                        new Parameter("geometryType", "string", "Geometry Type").markOptional().setOptions(
                                new String[] { "POINT", "Point" },
                                new String[] { "LINE", "Line" },
                                new String[] { "POLYGON", "Polygon" },
                                new String[] { "POINTLATLON", "Latitude and Longitude Point" },
                                new String[] { "WKT", "WKT formatted geometries" },
                                new String[] { "LOCATIONNAMEDPOINT", "Location Named Point" },
                                new String[] { "LOCATIONNAMEDAREA", "Location Named Area" },
                                new String[] { "NONE", "None" }
                        ).setDefaultValue("POINT"),
                        new Parameter("loadDistinct", "string", "Only load distinct").markOptional().setOptions(
                                new String[] { "NO", "No" },
                                new String[] { "YES", "Yes" }
                        ).setDefaultValue("NO"),
                        new Parameter("suffix", "string", "Location ID Suffix").markOptional(),
                        crsParameter
                ));

                // The list is copied to an array because toOperationJson takes the parameters as
                // varargs.
                buffer.append(Parameter.toOperationJson("INLINE", "Loaded table", ps.toArray(new Parameter[ps.size()]))).append(',');
            }

            // Every appended descriptor ends with a comma, so the last one is dropped: "[A,B,"
            // becomes "[A,B]". When nothing is allowed the buffer is just "[" and the result is
            // "[]".
            if (buffer.length() > 1)
                buffer.deleteCharAt(buffer.length() - 1);
            return buffer.append("]").toString();
        } catch (DatasetException e) {
            throw new RuntimeException(e);
        }
    }

}
