/*
 * Reads one DXF drawing, or every .dxf file in a directory, and turns its entities into rows of a
 * table dataset. Each row has one geometry column plus file, layer, entity type and id columns.
 * The constructor fixes the source location, the text encoding and a single target geometry kind.
 * create then loads the documents, indexes their blocks by name and walks each layer's entities,
 * keeping only types of the chosen kind. Block references are expanded recursively, each level
 * stacking its offset, scale and rotation onto a Transform2D, and each parsed entity writes into
 * the shared TableBuilder before its descriptive columns close the row.
 */
package com.mivalor.geoanalytics.datasource;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;
import org.kabeja.dxf.DXFArc;
import org.kabeja.dxf.DXFBlock;
import org.kabeja.dxf.DXFCircle;
import org.kabeja.dxf.DXFDocument;
import org.kabeja.dxf.DXFEntity;
import org.kabeja.dxf.DXFInsert;
import org.kabeja.dxf.DXFLWPolyline;
import org.kabeja.dxf.DXFLayer;
import org.kabeja.dxf.DXFLine;
import org.kabeja.dxf.DXFMLine;
import org.kabeja.dxf.DXFMText;
import org.kabeja.dxf.DXFPoint;
import org.kabeja.dxf.DXFPolyline;
import org.kabeja.dxf.DXFSpline;
import org.kabeja.dxf.DXFText;
import org.kabeja.dxf.helpers.DXFSplineConverter;
import org.kabeja.parser.ParseException;
import org.kabeja.parser.Parser;
import org.kabeja.parser.ParserBuilder;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.LineString;
import org.locationtech.jts.geom.PrecisionModel;

import com.mivalor.areafiltering.GeometryUtil;
import com.mivalor.geoanalytics.data.ServiceException;

public final class DxfReader extends BaseDatasetReader {
    private static final Logger log = Logger.getLogger("com.mivalor.geoanalytics.datasource.DXFReader");

    /**
     * Entity type names grouped by the geometry kind they yield; isSupportedType looks up the
     * upper-cased type name in these sets, and only the set matching expectedGeomType can admit a
     * type.
     */
    private static final String[] pointTypes = new String[] {
        "POINT",
        "TEXT",
        "MTEXT"
    };
    private static final String[] lineTypes = new String[] {
        "ARC",
        "CIRCLE",
        "LINE",
        "POLYLINE",
        "ELLIPSE",
        "MLINE",
        "SPLINE",
        "XLINE",
        "LWPOLYLINE"
    };
    private static final String[] polygonTypes = new String[] {
        "3DFACE",
        "SOLID",
        "3DSOLID",
        "HATCH"
    };
    private static final String[] unsupportedTypes = new String[] {
        "ATTRIB",
        "DIMENSION",
        "INSERT",
        "SHAPE",
        "TRACE",
        "VIEWPORT",
        "BODY",
        "LEADER",
        "RAY",
        "REGION",
        "TOLERANCE",
        "IMAGE"
    };
    private static final HashSet<String> pointTypeSet = new HashSet<>(Arrays.asList(pointTypes));
    private static final HashSet<String> lineTypeSet = new HashSet<>(Arrays.asList(lineTypes));
    private static final HashSet<String> polygonTypeSet = new HashSet<>(Arrays.asList(polygonTypes));
    private static final HashSet<String> unsupportedTypeSet = new HashSet<>(Arrays.asList(unsupportedTypes));

    private final String geometryName;
    private final TableBuilder featureWriter;
    private final GeometryFactory geometryFactory;
    private final String url;
    private final String datasetName;
    private final String encoding;
    /**
     * Block definitions keyed by name, filled from each document just before that document's
     * layers are walked; it is never cleared, so a later document's block with the same name
     * replaces the earlier one, and documents come from a HashMap, so the order between files is
     * not fixed.
     */
    private final HashMap<String, DXFBlock> blocksByName;
    /**
     * isSupportedType compares this value exactly against "point", "line" and "polygon", so only
     * those lower-case spellings select a category.
     */
    private final String expectedGeomType;
    /**
     * Collects each type name passed through isSupportedType, plus the upper-cased names rejected
     * in parseEntity.
     */
    private final HashSet<String> seenEntityTypes;

    @SuppressWarnings("unchecked")
    public DxfReader(Map parameters) {
        super(parameters);
        // FLOATING precision keeps coordinates at full double precision without snapping them to a
        // grid.
        geometryFactory = new GeometryFactory(new PrecisionModel(PrecisionModel.FLOATING));
        featureWriter = new TableBuilder((String) parameters.get("keyField"));
        url = requireParam("url", parameters, "DXF dataset");
        datasetName = (String) parameters.get("_datasetName");
        // For example, dataset "parcels" gives the column "parcels_Geometry", and no dataset name
        // gives plain "Geometry".
        geometryName = datasetName==null ? "Geometry" : datasetName + "_" + "Geometry";

        encoding = getParamOrDefault("encoding", parameters, "");
        blocksByName = new HashMap<>();
        String geomType = getParamOrDefault("expectedGeomType", parameters, "line");
        // "auto" is not resolved by inspecting the file; it falls back to line geometry exactly
        // like a missing value.
        if (geomType.equalsIgnoreCase("auto")) {
            geomType = "line";
        }
        this.expectedGeomType = geomType;
        seenEntityTypes = new HashSet<>();
    }

    @Override
    public final Dataset create() {
        // Keys are file names without extension for local files, or the full URL string otherwise;
        // each key becomes the fileName column of its rows.
        HashMap<String, DXFDocument> docs = loadDocuments();
        for (String key: docs.keySet()) {
            DXFDocument d = docs.get(key);

            // Blocks are indexed before this document's layers are walked because expandInsert
            // resolves referenced blocks by name through blocksByName.
            Iterator<DXFBlock> blocks = d.getDXFBlockIterator();
            while (blocks.hasNext()) {
                DXFBlock b = blocks.next();
                blocksByName.put(b.getName(), b);
            }

            // The layer iterator is raw, so elements that are not DXFLayer are skipped; the layers
            // are copied into a list before their entities are read.
            Iterator layerIterator = d.getDXFLayerIterator();
            ArrayList<DXFLayer> layers = new ArrayList<>();
            while (layerIterator.hasNext()) {
                Object layer = layerIterator.next();
                if (layer instanceof DXFLayer) {
                    layers.add((DXFLayer) layer);
                }
            }
            // For each layer the entity types are enumerated and each type's entities fetched in
            // bulk; supported types become rows, INSERT references are expanded into their block's
            // entities, and other types are skipped.
            for (DXFLayer e : layers) {
                Iterator<String> ltypes = toStringList(e.getDXFEntityTypeIterator()).iterator();
                while (ltypes.hasNext()) {
                    String type = ltypes.next();
                    if (isSupportedType(type)) {
                        Iterator elements = e.getDXFEntities(type).iterator();
                        while (elements.hasNext()) {
                            DXFEntity entity = ((DXFEntity) elements.next());
                            try {
                                // Top-level entities use zero offset, unit scale and zero
                                // rotation, because their coordinates are already in drawing
                                // space.
                                parseEntity(entity, type, new Transform2D( 0,  0,  1,  1, 0));
                                // parseEntity has already written the geometry; these columns
                                // complete the same row, and completeRow is reached only when
                                // parseEntity did not throw ServiceException.
                                featureWriter.addString("fileName", key);
                                featureWriter.addString("layerName", entity.getLayerName());
                                featureWriter.addString("entityType", type);
                                featureWriter.addString("entityId", entity.getID());
                                featureWriter.completeRow();
                            } catch (ServiceException ex) {
                                // An entity whose type parseEntity rejects throws before writing
                                // anything, so catching here drops just that entity and the loop
                                // goes on with the next.
                                log.trace("Failed to parse geometry." + ex.getMessage());
                            }
                        }
                    } else if (type.equalsIgnoreCase("insert")) {
                        // INSERT is in none of the three sets, so isSupportedType rejects it; the
                        // referenced block's contents are still read, and each inner entity is
                        // filtered by kind on its own.
                        Iterator elements = e.getDXFEntities(type).iterator();
                        while (elements.hasNext()) {
                            expandInsert(elements.next(), key, new Transform2D( 0,  0,  1,  1, 0));
                        }
                    }
                }
            }
        }

        Dataset ds = featureWriter.build(datasetName);
        ds.setMetadata(params);
        return ds;
    }

    /**
     * Resolves an INSERT to its block definition and processes the block under a new transform.
     * That transform is built from the insert point, the X and Y scale factors and the rotation,
     * and it is chained to the enclosing transform, so a block inserted inside another block is
     * placed relative to its parent.
     */
    private void expandInsert(Object element, String fileName, Transform2D transform) {
        DXFInsert ins = (DXFInsert) element;
        String blockName = ins.getBlockID();
        DXFBlock block = blocksByName.get(blockName);
        double x = ins.getPoint().getX();
        double y = ins.getPoint().getY();
        double sx = ins.getScaleX();
        double sy = ins.getScaleY();
        double rot = ins.getRotate();
        processBlock(block, fileName, new Transform2D(x, y, sx, sy, rot, transform));
    }

    /**
     * Emits one row per visible block entity of the selected kind, tagged with the inserting
     * file's name; nested INSERT entities recurse through expandInsert with the current transform,
     * so the recursion depth follows the drawing's block nesting.
     */
    private void processBlock(DXFBlock block, String fileName, Transform2D transform) {
        Iterator elements = block.getDXFEntitiesIterator();
        while (elements.hasNext()) {
            Object element = elements.next();
            DXFEntity entity = (DXFEntity) element;
            String type = entity.getType();
            // Unlike top-level entities in create, block members are also filtered on their
            // visibility flag.
            if (isSupportedType(type) && entity.isVisibile()) {
                try {
                    parseEntity(element, type, transform);
                    featureWriter.addString("fileName", fileName);
                    featureWriter.addString("layerName", entity.getLayerName());
                    featureWriter.addString("entityType", type);
                    featureWriter.addString("entityId", entity.getID());
                    featureWriter.completeRow();
                } catch (ServiceException ex) {
                    log.trace("Failed to parse geometry." + ex.getMessage());
                }
            } else if (type.equalsIgnoreCase("INSERT")) {
            	expandInsert(element, fileName, transform);
            }
        }
    }

    /**
     * Returns true only when the upper-cased type is in the set for the configured kind. For
     * example, "lwpolyline" with expectedGeomType "line" passes, while "TEXT" with "line" fails,
     * and INSERT or any name outside the three sets always fails.
     */
    private boolean isSupportedType(String type) {
        seenEntityTypes.add(type);
        if (pointTypeSet.contains(type.toUpperCase()) && expectedGeomType.equals("point")) {
            return true;
        } else if (lineTypeSet.contains(type.toUpperCase()) && expectedGeomType.equals("line")) {
            return true;
        } else if (polygonTypeSet.contains(type.toUpperCase()) && expectedGeomType.equals("polygon")) {
            return true;
        }
        return false;
    }

    /**
     * Converts one entity to a JTS geometry, passing each coordinate through the transform, and
     * writes it to the geometry column. Only X and Y are read, so Z values are dropped. TEXT and
     * MTEXT also fill a TEXT column with their content and are placed at their insert point. Arcs,
     * circles, polylines and multilines are converted by GeometryUtil, and splines are first
     * turned into a polyline by the kabeja converter.
     */
    private void parseEntity(Object element, String type, Transform2D transform) {
        try {
            switch (type.toUpperCase()) {
                case "POINT": {
                    DXFPoint point = (DXFPoint) element;
                    featureWriter.addPoint(
                            geometryName,
                            geometryFactory.createPoint(
                                transform.transform(
                                    new Coordinate(
                                        point.getX(),
                                        point.getY()
                                    )
                                )
                            ));
                    break;
                }
                case "TEXT": {
                    DXFText text = (DXFText) element;
                    featureWriter.addString("TEXT", text.getText());
                    featureWriter.addPoint(
                            geometryName,
                            geometryFactory.createPoint(
                                transform.transform(
                                    new Coordinate(
                                        text.getInsertPoint().getX(),
                                        text.getInsertPoint().getY()
                                    )
                                )
                            ));
                    break;
                }
                case "MTEXT": {
                    DXFMText text = (DXFMText) element;
                    featureWriter.addString("TEXT", text.getText());
                    featureWriter.addPoint(
                            geometryName,
                            geometryFactory.createPoint(
                                transform.transform(
                                    new Coordinate(
                                        text.getInsertPoint().getX(),
                                        text.getInsertPoint().getY()
                                    )
                                )
                            ));
                    break;
                }
                case "ARC":
                    featureWriter.addLine(
                            geometryName,
                            GeometryUtil.arcToGeometry((DXFArc) element, geometryFactory, transform));
                    break;
                case "CIRCLE":
                    featureWriter.addLine(
                            geometryName,
                            GeometryUtil.circleToGeometry((DXFCircle) element, geometryFactory, transform));
                    break;
                case "LINE":
                    // A single segment is still written as a MultiLineString holding one two-point
                    // LineString.
                    DXFLine line = (DXFLine) element;
                    Coordinate c1 = transform.transform(
                                    new Coordinate(
                                        line.getStartPoint().getX(),
                                        line.getStartPoint().getY()
                                    )
                                );
                    Coordinate c2 = transform.transform(
                                                new Coordinate(
                                                    line.getEndPoint().getX(),
                                                    line.getEndPoint().getY()
                                                )
                                            );
                    featureWriter.addLine(
                            geometryName,
                            geometryFactory.createMultiLineString(new LineString[] {
                                geometryFactory.createLineString(
                                    new Coordinate[] { c1, c2 }
                                )
                            })
                        );
                    break;
                case "POLYLINE":
                    featureWriter.addLine(
                            geometryName,
                            GeometryUtil.polylineToGeometry((DXFPolyline) element, geometryFactory, transform));
                    break;
                case "LWPOLYLINE":
                    featureWriter.addLine(
                            geometryName,
                            GeometryUtil.lwPolylineToGeometry((DXFLWPolyline) element, geometryFactory, transform));
                    break;
                case "SPLINE":
                    featureWriter.addLine(
                            geometryName,
                            GeometryUtil.polylineToGeometry(
                                DXFSplineConverter.toDXFPolyline((DXFSpline) element),
                                geometryFactory,
                                transform
                            )
                    );
                    break;
                case "MLINE":
                    featureWriter.addLine(
                            geometryName,
                            GeometryUtil.mlineToGeometry((DXFMLine) element, geometryFactory, transform));
                    break;
                // These types, including ELLIPSE and XLINE from the line set and every polygon-set
                // type, are recorded and then throw ServiceException before anything is written
                // for the entity; the callers catch it and skip the row.
                case "XLINE":
                case "ELLIPSE":
                case "3DFACE":
                case "3DSOLID":
                case "HATCH":
                case "SOLID":
                case "SHAPE":
                case "TRACE":
                case "VIEWPORT":
                case "RAY":
                case "REGION":
                case "TOLERANCE":
                case "IMAGE":
                case "BODY":
                case "LEADER":
                case "ATTRIB":
                case "DIMENSION":
                    seenEntityTypes.add(type.toUpperCase());
                    throw new ServiceException("Entity type '" + type.toUpperCase() + "' is not supported.");
                default: {
                    /* Do nothing */
                }
            }
        } catch (DatasetException ex) {
            // A DatasetException from the table builder is logged and swallowed here, so the
            // caller still adds the descriptive columns and completes the row.
            log.warn("Could not parse entity.", ex);
        }
    }

    /**
     * Copies only the String elements of a raw iterator into a list and drops everything else; an
     * empty iterator gives an empty list.
     */
    @SuppressWarnings("unchecked")
    private static ArrayList<String> toStringList(Iterator iterator) {
        ArrayList<String> list = new ArrayList<>();
        while (iterator.hasNext()) {
            Object el = iterator.next();
            if (el instanceof String) {
                list.add((String) el);
            }
        }
        return list;
    }

    /**
     * @return One or more parsed DXF documents from the specified location.
     */
    private HashMap<String, DXFDocument> loadDocuments() {
        final HashMap<String, DXFDocument> docs = new HashMap<>();
        if (url.contains("file://")) {
            File base = new File(url.replace("file://", ""));
            // If the reader is configured to load all files in the directory
            if (base.isDirectory()) {
                File[] files = base.listFiles();
                if (files != null) {
                    for (File f : files) {
                        // If the file is a 'dxf' we go ahead and attempt to parse it
                        if (f.isFile() && f.getName().toLowerCase().endsWith(".dxf")) {
                            // The last four characters are cut to drop ".dxf", so "Roads.DXF" is
                            // keyed "Roads"; two files differing only in extension case map to the
                            // same key, and the one listed later replaces the earlier.
                            String fName = f.getName().substring(0, f.getName().length() - 4);
                            docs.put(fName, parseFile(f, encoding));
                        }
                    }
                }
            } else {
                // A single file also loses its last four characters whatever its extension, so
                // "site.dxf" is keyed "site".
                String fName = base.getName().substring(0, base.getName().length() - 4);
                docs.put(fName, parseFile(base, encoding));
            }
        } else {
            try {
                URL url = new URL(URLDecoder.decode(this.url, "UTF-8"));
                URI uri = new URI(
                        url.getProtocol(),
                        url.getUserInfo(),
                        url.getHost(),
                        url.getPort(),
                        url.getPath(),
                        url.getQuery(),
                        url.getRef());
                url = uri.toURL();
                docs.put(this.url, parseUrl(url, encoding));
            } catch (MalformedURLException | UnsupportedEncodingException | URISyntaxException e) {
                throw new ServiceException("Invalid URL");
            }
        }
        return docs;
    }

    /**
     * Parses a local file with the default kabeja parser in the given encoding; try-with-resources
     * closes the stream before the document is read back from the parser.
     */
    private static DXFDocument parseFile(File f, String encoding) {
        Parser parser = ParserBuilder.createDefaultParser();
        try {
            try (InputStream in = new FileInputStream(f)) {
                parser.parse(in, encoding);
            }
        } catch (ParseException | IOException ex) {
            // A parse failure whose message contains "Resetting to invalid mark" is reported as a
            // format problem naming the file; other parse or I/O failures pass their own message
            // on.
            if (ex.getMessage().contains("Resetting to invalid mark")) {
                throw new ServiceException("The file " + f.getName() + " does not seem to be in the expected DXF format.");
            } else {
                throw new ServiceException(ex.getMessage());
            }
        } catch (NumberFormatException e) {
            // Non-numeric text where the parser expects a number surfaces as NumberFormatException
            // and is reported as the same format problem.
            throw new ServiceException("The file " + f.getName() + " does not seem to be in the expected DXF format.");
        }
        return parser.getDocument();
    }

    /**
     * Works like parseFile for a URL, except that any I/O failure while opening, reading or
     * closing the stream is reported as an invalid URL, and other parse failures as a bad file.
     */
    private static DXFDocument parseUrl(URL url, String encoding) {
        Parser parser = ParserBuilder.createDefaultParser();
        try {
            try (InputStream in = url.openStream()) {
                parser.parse(in, encoding);
            }
        } catch (IOException ex) {
            throw new ServiceException("Invalid URL " + url.toString());
        } catch (ParseException ex) {
            if (ex.getMessage().contains("Resetting to invalid mark")) {
                throw new ServiceException("The file " + url.getFile() + " does not seem to be in the expected DXF format.");
            } else {
                throw new ServiceException("Bad file " + url.toString());
            }
        } catch (NumberFormatException e) {
            throw new ServiceException("The file " + url.getFile() + " does not seem to be in the expected DXF format.");
        }
        return parser.getDocument();
    }

    public static boolean isDxfSource(Map parameters) throws DatasetException {
        String mainType = (String) parameters.get("_mainType");
        if (mainType==null || !mainType.equalsIgnoreCase("GEOFILE")) {
            return false;
        }

        String format = (String) parameters.get("type");
        if (format==null || format.equalsIgnoreCase("auto")) {
            String url = (String) parameters.get("url");
            if (url == null) {
                throw new DatasetException("There needs to be a url parameter pointing at the DXF file(s).");
            }
            if (url.contains("file://")) {
                File base = new File(url.replace("file://", ""));
                // If the reader is configured to load all files in the directory
                if (base.isDirectory()) {
                    File[] files = base.listFiles();
                    if (files != null) {
                        for (File f : files) {
                            // A directory holding any 'dxf' file counts as a DXF source
                            if (f.isFile() && f.getName().toLowerCase().endsWith(".dxf")) {
                                return true;
                            }
                        }
                    }
                } else {
                    return url.toLowerCase().contains("dxf");
                }
            } else {
                return url.toLowerCase().contains("dxf");
            }
        }

        // A directory without any .dxf file reaches this line with format null or "auto", so the
        // result is false.
        return "dxf".equalsIgnoreCase(format);
    }
}
