/*
 * Reads an EsriJSON feature set from a URL into a Dataset. create opens the connection and hands a
 * buffered stream to parseStream, which parses the whole document at once. parseStream may set the
 * CRS from spatialReference and maps the top-level geometryType to a ColumnType. readFields then
 * fills fieldTypes, which readFeatures relies on for each feature's attributes, so that call must
 * come first. Each feature adds its geometry, then its attributes, then finishes a row in the
 * shared featureBuilder, which finally builds the snapshot.
 */
package com.mivalor.geoanalytics.datasource;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import com.mivalor.areafiltering.GeometryUtil;
import com.mivalor.geoanalytics.operations.QueryException;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;
import org.locationtech.jts.algorithm.Orientation;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.LineString;
import org.locationtech.jts.geom.LinearRing;
import org.locationtech.jts.geom.MultiLineString;
import org.locationtech.jts.geom.Polygon;
import org.locationtech.jts.geom.PrecisionModel;

public final class GeoJsonDataSource extends BaseDatasetReader {
   private final String url;
   private final String encoding;
   private final TableBuilder featureBuilder;
   /**
    * Every geometry this reader builds carries SRID 4326, and the floating precision model keeps
    * coordinates unrounded.
    */
   private final GeometryFactory geometryFactory = new GeometryFactory(new PrecisionModel(PrecisionModel.FLOATING), 4326);
   private final String datasetName;
   private final String layerName;
   private ColumnType geometryType;
   private Map fieldTypes;

   public GeoJsonDataSource(Map config) {
      super(config);
      this.featureBuilder = new TableBuilder((String)config.get("keyField"));
      this.url = this.requireParam("url", config, "GeoJSON dataset");
      this.datasetName = (String)config.get("_datasetName");
      // For a dataset named "roads" the layer is "roads_Geometry"; without a dataset name it is
      // just "Geometry".
      this.layerName = this.datasetName == null ? "Geometry" : this.datasetName + "_" + "Geometry";
      this.encoding = this.getParamOrDefault("encoding", config, "UTF-8");
   }

   /**
    * @return true for the type esrijson, or for the type auto and a url ending in json whose content is an
    * EsriJSON feature set (it names an esriGeometry type)
    */
   public static boolean isGeoJsonSource(Map params) {
      // Only sources whose _mainType is GEOFILE, in any case, are considered at all.
      if (!"GEOFILE".equalsIgnoreCase((String)params.get("_mainType"))) {
         return false;
      }
      String format = getParamOrDefault("type", params, "auto");
      String url = getParamOrDefault("url", params, "");
      // An explicit type decides the answer without touching the URL; only "auto" leads to reading
      // the content.
      if (!format.equalsIgnoreCase("auto")) {
         return format.equalsIgnoreCase("esrijson");
      }
      if (!url.toLowerCase().endsWith("json")) {
         return false;
      }
      // At most the first 4096 bytes are read, so the marker must appear near the start. An empty
      // stream yields an empty string and false, and a connection or read failure also returns
      // false rather than raising an error.
      try (InputStream input = SourceUtils.openConnection(url).getInputStream()) {
         byte[] head = new byte[4096];
         int length = input.readNBytes(head, 0, head.length);
         return new String(head, 0, length, "UTF-8").contains("\"esriGeometry");
      } catch (IOException e) {
         return false;
      }
   }

   private Dataset parseStream(InputStream stream) {
      // fieldTypes is rebuilt on each parse so fields from an earlier document are not carried
      // over.
      this.fieldTypes = new HashMap();
      JsonContainerFactory containerFactory = new JsonContainerFactory(this);

      try {
         HashMap root = GeometryUtil.asMap((new JSONParser()).parse(new InputStreamReader(stream, this.encoding), containerFactory));
         HashMap spatialReference;
         // The spatial reference overrides crs only in auto CRS mode. latestWkid wins over wkid,
         // so latestWkid 3857 gives "EPSG:3857", and a wkt string is used as-is only when neither
         // id is present.
         if ((spatialReference = GeometryUtil.asMap(root.get("spatialReference"))) != null && this.isAutoCrs()) {
            Object crsValue;
            if ((crsValue = spatialReference.get("latestWkid")) == null) {
               crsValue = spatialReference.get("wkid");
            }

            if (crsValue != null) {
               this.crs = "EPSG:" + crsValue.toString();
            } else if ((crsValue = spatialReference.get("wkt")) != null) {
               this.crs = crsValue.toString();
            }
         }

         String esriGeometryType;
         // When the key is absent, geometryType is left untouched; while it is null, readFeatures
         // adds attributes only.
         if ((esriGeometryType = (String)root.get("geometryType")) != null) {
            switch(esriGeometryType) {
            case "esriGeometryPoint":
               this.geometryType = ColumnType.POINT;
               break;
            case "esriGeometryPolyline":
               this.geometryType = ColumnType.LINE;
               break;
            case "esriGeometryPolygon":
               this.geometryType = ColumnType.POLYGON;
               break;
            default:
               throw new DatasetException("The geometry type " + esriGeometryType + " is not supported yet.");
            }
         }

         // Fields must be read before features, because readAttributes walks fieldTypes to decide
         // which columns each row gets.
         this.readFields(root);
         this.readFeatures(root);
         Dataset dataset;
         dataset = this.featureBuilder.buildSnapshot(this.datasetName);
         dataset.setMetadata(this.params);
         return dataset;
      } catch (IOException | ParseException | QueryException e) {
         throw new DatasetException("Failed to parse GeoJSON file " + this.url + ": " + e);
      }
   }

   @Override
   public final Dataset create() {
      this.fieldTypes = new HashMap();

      try {
         InputStream input = SourceUtils.openConnection(this.url).getInputStream();
         // primary records the failure from the body, so an error while closing is attached to it
         // as suppressed instead of replacing it. Only the underlying connection stream is closed;
         // the buffered wrapper shares it.
         Throwable primary = null;

         Dataset dataset;
         try {
            BufferedInputStream buffered;
            SourceUtils.skipUtf8Bom(buffered = new BufferedInputStream(input), this.encoding);
            dataset = this.parseStream(buffered);
         } catch (Throwable t) {
            primary = t;
            throw t;
         } finally {
            if (input != null) {
               if (primary != null) {
                  try {
                     input.close();
                  } catch (Throwable closeError) {
                     primary.addSuppressed(closeError);
                  }
               } else {
                  input.close();
               }
            }

         }

         return dataset;
      } catch (IOException e) {
         throw new DatasetException("Failed to load " + this.url + ". " + e.getMessage());
      }
   }

   /**
    * Maps each declared field to a column type. Dates, object ids, GUIDs and XML become strings,
    * and raster fields become INT. A type not listed gets no entry, so that field never becomes a
    * column.
    */
   private void readFields(HashMap root) {
      ArrayList fields = GeometryUtil.asList(root.get("fields"));
      Iterator iterator = fields.iterator();

      while(iterator.hasNext()) {
         Object entry = iterator.next();
         HashMap field = GeometryUtil.asMap(entry);
         String name = (String)field.get("name");
         String type;
         switch(type = (String)field.get("type")) {
         case "esriFieldTypeDouble":
            this.fieldTypes.put(name, ColumnType.NUMBER);
            break;
         case "esriFieldTypeDate":
            this.fieldTypes.put(name, ColumnType.STRING);
            break;
         case "esriFieldTypeOID":
            this.fieldTypes.put(name, ColumnType.STRING);
            break;
         case "esriFieldTypeSingle":
            this.fieldTypes.put(name, ColumnType.NUMBER);
            break;
         case "esriFieldTypeString":
            this.fieldTypes.put(name, ColumnType.STRING);
            break;
         case "esriFieldTypeSmallInteger":
            this.fieldTypes.put(name, ColumnType.INT);
            break;
         case "esriFieldTypeInteger":
            this.fieldTypes.put(name, ColumnType.INT);
            break;
         case "esriFieldTypeRaster":
            this.fieldTypes.put(name, ColumnType.INT);
            break;
         case "esriFieldTypeGUID":
            this.fieldTypes.put(name, ColumnType.STRING);
            break;
         case "esriFieldTypeGlobalID":
            this.fieldTypes.put(name, ColumnType.STRING);
            break;
         case "esriFieldTypeXML":
            this.fieldTypes.put(name, ColumnType.STRING);
         }
      }

   }

   /**
    * Builds one row per feature. When a geometry type is known, features without a geometry map
    * produce no row at all; when it is not known, every feature still gets an attribute row.
    */
   private void readFeatures(HashMap root) {
      try {
         ArrayList features = GeometryUtil.asList(root.get("features"));
         Iterator iterator = features.iterator();

         while(iterator.hasNext()) {
            HashMap feature = GeometryUtil.asMap(iterator.next());
            if (this.geometryType != null) {
               HashMap geometry;
               // Features without geometry are skipped entirely
               if ((geometry = GeometryUtil.asMap(feature.get("geometry"))) == null) {
                  continue;
               }

               switch(this.geometryType) {
               case POINT:
                  this.featureBuilder.addPoint(this.layerName, this.geometryFactory.createPoint(new Coordinate(GeometryUtil.asDouble(geometry.get("x")), GeometryUtil.asDouble(geometry.get("y")))));
                  break;
               case POLYGON:
                  this.featureBuilder.addPolygon(this.layerName, this.geometryFactory.createMultiPolygon(this.toPolygons(GeometryUtil.asList(geometry.get("rings")))));
                  break;
               case LINE:
                  this.featureBuilder.addLine(this.layerName, this.toMultiLineString(GeometryUtil.asList(geometry.get("paths"))));
                  break;
               default:
                  throw new DatasetException("The geometry type " + this.geometryType + " is not supported yet.");
               }
            }

            // Attributes are added after the geometry and before finishRow closes the row, so all
            // values of one feature land in the same row.
            this.readAttributes(GeometryUtil.asMap(feature.get("attributes")));
            this.featureBuilder.finishRow();
         }
      } catch (Throwable t) {
         throw t;
      }
   }

   // Each clockwise ring after the first begins another polygon; the counter-clockwise rings are holes
   private Polygon[] toPolygons(ArrayList rings) {
      ArrayList polygons = new ArrayList();
      int shell = 0;
      // Index 0 is never tested, so the first ring always opens the first polygon. For rings [A
      // cw, B ccw, C cw, D ccw], C at index 2 closes polygon [A, B] and the final add builds [C,
      // D].
      for(int index = 1; rings != null && index < rings.size(); ++index) {
         if (!Orientation.isCCW(toCoordinates(GeometryUtil.asList(rings.get(index))))) {
            polygons.add(this.toPolygon(new ArrayList(rings.subList(shell, index))));
            shell = index;
         }
      }
      // A null ring list still yields one polygon, built by toPolygon from null as an empty
      // polygon.
      polygons.add(this.toPolygon(rings == null ? null : new ArrayList(rings.subList(shell, rings.size()))));
      return (Polygon[])polygons.toArray(new Polygon[polygons.size()]);
   }

   /**
    * Null or empty input yields an empty polygon rather than an error.
    */
   private Polygon toPolygon(ArrayList rings) {
      if (rings != null && !rings.isEmpty()) {
         // The first ring is the shell, the remaining ones are holes
         LinearRing shell = this.geometryFactory.createLinearRing(toCoordinates(GeometryUtil.asList(rings.get(0))));
         // One ring fewer than the list size, so a single-ring list gives a polygon with no holes.
         LinearRing[] holes = new LinearRing[rings.size() - 1];

         for(int index = 0; index < holes.length; ++index) {
            holes[index] = this.geometryFactory.createLinearRing(toCoordinates(GeometryUtil.asList(rings.get(index + 1))));
         }

         return this.geometryFactory.createPolygon(shell, holes);
      } else {
         return this.geometryFactory.createPolygon((LinearRing)null, (LinearRing[])null);
      }
   }

   /**
    * Each path becomes one LineString in order; null or no paths give an empty MultiLineString.
    */
   private MultiLineString toMultiLineString(ArrayList paths) {
      if (paths != null && !paths.isEmpty()) {
         LineString[] lines = new LineString[paths.size()];

         for(int index = 0; index < lines.length; ++index) {
            lines[index] = this.geometryFactory.createLineString(toCoordinates(GeometryUtil.asList(paths.get(index))));
         }

         return this.geometryFactory.createMultiLineString(lines);
      } else {
         return this.geometryFactory.createMultiLineString((LineString[])null);
      }
   }

   /**
    * Only the first two values of each point are used, so [10.5, 20.1, 3] becomes (10.5, 20.1) and
    * any z or m value is dropped.
    */
   private static Coordinate[] toCoordinates(ArrayList points) {
      Coordinate[] coordinates = new Coordinate[points.size()];

      for(int index = 0; index < coordinates.length; ++index) {
         ArrayList point = GeometryUtil.asList(points.get(index));
         coordinates[index] = new Coordinate(GeometryUtil.asDouble(point.get(0)), GeometryUtil.asDouble(point.get(1)));
      }

      return coordinates;
   }

   /**
    * Iterates the declared fields, not the feature's attributes, so each row gets a value for
    * every declared field and attributes without a field entry are ignored.
    */
   private void readAttributes(HashMap attributes) {
      Iterator iterator = this.fieldTypes.keySet().iterator();

      while(iterator.hasNext()) {
         String name = (String)iterator.next();
         ColumnType type = (ColumnType)this.fieldTypes.get(name);
         Object value = attributes.get(name);
         switch(type) {
         case STRING:
            if (value == null) {
               // A missing string value is written as an explicit null so the row still has that
               // column; INT and NUMBER values are handed to the GeometryUtil conversions whatever
               // they hold.
               this.featureBuilder.addNull(name, ColumnType.STRING);
            } else {
               this.featureBuilder.addString(name, value.toString());
            }
            break;
         case INT:
            this.featureBuilder.addInteger(name, GeometryUtil.asInteger(value));
            break;
         case NUMBER:
            this.featureBuilder.addNumber(name, GeometryUtil.asDouble(value));
         }
      }

   }
}
