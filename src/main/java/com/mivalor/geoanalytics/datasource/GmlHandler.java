/*
 * A SAX handler that turns GML features into rows of a TableBuilder. startElement and endElement
 * drive a three-state machine: outside a feature, inside a feature, and inside a geometry. Inside
 * a feature, each element with text becomes a string column named by its tag path. Inside a
 * geometry, closed elements are buffered on elementStack until the geometry tag itself closes;
 * flushGeometry then builds a point, multipolygon or multilinestring. Closing the feature tag
 * makes flushPending complete the row and emit any extra points as further rows. text holds the
 * current element's characters and is reset at every start tag.
 */
package com.mivalor.geoanalytics.datasource;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;

import org.apache.log4j.Logger;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.LineString;
import org.locationtech.jts.geom.LinearRing;
import org.locationtech.jts.geom.Point;
import org.locationtech.jts.geom.Polygon;
import org.locationtech.jts.geom.PrecisionModel;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

public final class GmlHandler extends DefaultHandler {
   private static final Logger LOGGER = Logger.getLogger("com.mivalor.geoanalytics.datasource.GMLHandler");
   /**
    * Every geometry built here carries SRID 4326 with unrounded floating coordinates.
    */
   private final GeometryFactory geometryFactory = new GeometryFactory(new PrecisionModel(PrecisionModel.FLOATING), 4326);
   /**
    * Matched case-insensitively by isGeometryTag. A Multi* tag only opens and closes geometry
    * mode; the member tags inside it decide which shape flushGeometry builds.
    */
   private static final List GEOMETRY_TAGS = Arrays.asList("Point", "Polygon", "LineString", "MultiPoint", "MultiPolygon", "MultiLineString", "MultiSurface");
   private int state;
   private String featureTag;
   private String layerName;
   private StringBuilder text;
   private TableBuilder featureBuilder;
   private String geometryTag;
   private Stack tagStack;
   private Stack elementStack;
   private Stack attributeStack;
   private ArrayList usedNames;
   private Stack pendingPoints;
   private String srsName;

   public GmlHandler(String featureTag, TableBuilder featureBuilder, String layerName, boolean autoCrs) {
      this.featureTag = featureTag;
      this.featureBuilder = featureBuilder;
      this.layerName = layerName;
      this.elementStack = new Stack();
      this.attributeStack = new Stack();
      this.text = new StringBuilder();
      this.tagStack = new Stack();
      this.usedNames = new ArrayList();
      this.pendingPoints = new Stack();
      // "AUTO" means the first srsName seen is adopted. Null turns CRS tracking off, so getCrs
      // then reports EPSG:4326.
      this.srsName = autoCrs ? "AUTO" : null;
   }

   public final String getCrs() {
      return this.srsName == null ? "EPSG:4326" : this.srsName;
   }

   @Override
   public final void startDocument() {
      this.state = ParseState.OUTSIDE;
   }

   @Override
   public final void startElement(String uri, String localName, String qName, Attributes attributes) {
      this.text = new StringBuilder();
      // The feature tag is matched case-insensitively on the local name, and only while outside a
      // feature.
      if (this.state == ParseState.OUTSIDE && localName.equalsIgnoreCase(this.featureTag)) {
         this.state = ParseState.IN_FEATURE;
      }

      // Geometry is recognised only inside a feature. Once in geometry mode, nested geometry tags
      // do not replace geometryTag, so only the outermost one ends the geometry.
      if (this.state != ParseState.IN_GEOMETRY && isGeometryTag(localName) && this.state != ParseState.OUTSIDE) {
         this.geometryTag = localName;
         this.state = ParseState.IN_GEOMETRY;
      }

      // Tags outside features are never pushed, and endElement pops only when not outside. The
      // stacks therefore hold just the open elements from the feature tag down, and pushes and
      // pops stay paired.
      if (this.state != ParseState.OUTSIDE) {
         HashMap attributeMap = new HashMap();

         for(int index = 0; index < attributes.getLength(); ++index) {
            // Keyed by qualified name, so flushGeometry's lookups of srsName and srsDimension find
            // those attributes only when they are written without a prefix.
            attributeMap.put(attributes.getQName(index), attributes.getValue(index));
         }

         this.tagStack.push(localName);
         this.attributeStack.push(attributeMap);
      }

   }

   @Override
   public final void endElement(String uri, String localName, String qName) {
      if (this.state != ParseState.OUTSIDE) {
         String tag = (String)this.tagStack.pop();
         HashMap attributes = (HashMap)this.attributeStack.pop();
         String content = this.text.toString();
         if (this.state == ParseState.IN_FEATURE) {
            // Column names join the enclosing tags below the feature with underscores
            String columnName = "";
            if (!content.trim().isEmpty()) {
               // Index 0 is the feature tag and is skipped. For <owner><name>x</name></owner>, the
               // stack holds [feature, owner] when name closes, so the column is "owner_name". A
               // container's own text is reset after its child closes and is usually only
               // whitespace, so it adds no column.
               for(int index = 1; index < this.tagStack.size(); ++index) {
                  String parent = (String)this.tagStack.get(index);
                  columnName = columnName + parent + "_";
               }

               columnName = columnName + tag;
            }

            try {
               String uniqueColumn;
               if (!content.trim().isEmpty()) {
                  uniqueColumn = columnName;
                  // A repeat within one feature gets a number from 2 upward, so a second
                  // owner_name becomes owner_name2 and a third owner_name3.
                  if (this.usedNames.contains(columnName)) {
                     uniqueColumn = this.uniqueName(columnName, 2);
                  }

                  this.usedNames.add(uniqueColumn);
                  this.featureBuilder.addString(uniqueColumn, content);
               }

               this.text = new StringBuilder();
            } catch (DatasetException e) {
               // A failed add is logged and only that value is lost; parsing continues.
               LOGGER.warn("Failed to parse data.", e);
            }
         } else if (this.state == ParseState.IN_GEOMETRY) {
            this.elementStack.push(new XmlElement(content, qName, localName, attributes));
            if (localName.equalsIgnoreCase(this.geometryTag)) {
               try {
                  this.flushGeometry();
               } catch (DatasetException e) {
                  // A geometry error aborts the whole parse, carrying only the message.
                  throw new RuntimeException(e.getMessage());
               }

               // Returning to the feature state lets later sibling elements become columns again;
               // flushGeometry normally drains elementStack already.
               this.state = ParseState.IN_FEATURE;
               this.elementStack.clear();
            }

            this.text = new StringBuilder();
         }

         // Checked after the branches above, so the feature's own element has already been popped
         // and its text handled before the row is completed.
         if (localName.equalsIgnoreCase(this.featureTag)) {
            this.flushPending();
            this.usedNames.clear();
            this.state = ParseState.OUTSIDE;
         }
      }

   }

   // External entities resolve to empty input instead of being fetched
   @Override
   public final InputSource resolveEntity(String publicId, String systemId) {
      return new InputSource(new StringReader(""));
   }

   @Override
   public final void endDocument() {
   }

   @Override
   public final void characters(char[] chars, int start, int length) {
      // SAX may deliver one element's text in several chunks, so the chunks are appended rather
      // than replacing one another.
      this.text.append(new String(chars, start, length));
   }

   // Extra points of a feature become rows of their own, repeating the last values
   private void flushPending() {
      // The feature's own row is closed first. Pending points come off the stack last-first, each
      // in a new row that repeats the previous values.
      this.featureBuilder.completeRow();

      while(!this.pendingPoints.empty()) {
         Point point = (Point)this.pendingPoints.pop();

         try {
            this.featureBuilder.addPoint(this.layerName, point);
         } catch (DatasetException e) {
            throw new RuntimeException(e.getMessage());
         }

         this.featureBuilder.repeatLastValue();
         this.featureBuilder.completeRow();
      }

   }

   private static boolean isGeometryTag(String tag) {
      Iterator iterator = GEOMETRY_TAGS.iterator();

      String candidate;
      do {
         if (!iterator.hasNext()) {
            return false;
         }

         candidate = (String)iterator.next();
      } while(!tag.equalsIgnoreCase(candidate));

      return true;
   }

   /**
    * Pops the buffered elements outermost first, because the geometry tag closed last and sits on
    * top. geometryName therefore ends as the innermost geometry tag seen. Each Polygon adds a null
    * marker before its rings' coordinates.
    */
   private void flushGeometry() {
      try {
         ArrayList coordinateLists = new ArrayList();
         int dimension = 2;
         String geometryName = "";

         while(!this.elementStack.isEmpty()) {
            XmlElement element;
            if (isGeometryTag((element = (XmlElement)this.elementStack.pop()).tagName)) {
               geometryName = element.tagName;
               if (geometryName.equals("Polygon")) {
                  coordinateLists.add(null);
               }
            }

            if (!element.text.trim().isEmpty()) {
               // An element's own srsDimension applies only to itself. Without one, it uses the
               // dimension set by an enclosing text-free element popped earlier, or 2.
               coordinateLists.add(parseCoordinates(element, element.attributes.containsKey("srsDimension")
                     ? Integer.parseInt((String)element.attributes.get("srsDimension")) : dimension, ' '));
            } else if (element.attributes.containsKey("srsDimension")) {
               dimension = Integer.parseInt((String)element.attributes.get("srsDimension"));
            }

            // AUTO takes the first srsName found; later ones must match it
            String elementSrs;
            // The CRS comparison ignores case, so "EPSG:4326" and "epsg:4326" count as the same.
            if (this.srsName != null && (elementSrs = (String)element.attributes.get("srsName")) != null) {
               if (this.srsName.equals("AUTO")) {
                  this.srsName = elementSrs;
               } else if (!elementSrs.equalsIgnoreCase(this.srsName)) {
                  throw new DatasetException("Does not support GML with mixed CRSes.");
               }
            }
         }

         int index;
         switch(geometryName) {
         case "pointProperty":
            return;
         case "boundedBy":
            return;
         case "Point":
            // Lists are in reverse document order. For a MultiPoint with p1 then p2,
            // coordinateLists is [p2, p1], so p2 goes into the feature's row and p1 is left for
            // flushPending. Each Point uses only its first coordinate.
            for(index = 0; index < coordinateLists.size(); ++index) {
               Point point = this.geometryFactory.createPoint(((Coordinate[])coordinateLists.get(index))[0]);
               if (index == 0) {
                  this.featureBuilder.addPoint(this.layerName, point);
               } else {
                  this.pendingPoints.push(point);
               }
            }

            return;
         case "Polygon":
            // Each Polygon element (null) comes before its rings, which come last first: read backwards,
            // a polygon's exterior comes first, then its holes, then its Polygon element
            ArrayList polygons = new ArrayList();
            ArrayList holes = new ArrayList();
            LinearRing shell = null;

            for(index = coordinateLists.size() - 1; index >= 0; --index) {
               Coordinate[] ring = (Coordinate[])coordinateLists.get(index);
               if (ring == null) {
                  polygons.add(this.geometryFactory.createPolygon(shell, (LinearRing[])holes.toArray(new LinearRing[holes.size()])));
                  shell = null;
                  holes.clear();
               } else if (shell == null) {
                  shell = this.geometryFactory.createLinearRing(ring);
               } else {
                  holes.add(this.geometryFactory.createLinearRing(ring));
               }
            }

            this.featureBuilder.addPolygon(this.layerName, this.geometryFactory.createMultiPolygon((Polygon[])polygons.toArray(new Polygon[polygons.size()])));
            return;
         case "LineString":
            // Each coordinate list becomes one line, in reverse document order.
            LineString[] lines = new LineString[coordinateLists.size()];

            for(index = 0; index < coordinateLists.size(); ++index) {
               lines[index] = this.geometryFactory.createLineString((Coordinate[])coordinateLists.get(index));
            }

            this.featureBuilder.addLine(this.layerName, this.geometryFactory.createMultiLineString(lines));
            return;
         case "Box":
            return;
         }
      } catch (Throwable t) {
         throw t;
      }
   }

   /**
    * Only the first two values of each tuple are kept, and tag names other than these four yield
    * an empty array.
    */
   private static Coordinate[] parseCoordinates(XmlElement element, int dimension, char separator) {
      try {
         int count = 0;
         ArrayList coordinates = new ArrayList();
         String token = "";
         String content = element.text.trim().replaceAll("\\s+", " ");
         switch(element.tagName) {
         case "coordinates":
         case "coord":
            // Space separated tuples of comma separated values
            String[] tuples;
            // "1,2 3,4" gives (1,2) and (3,4); a tuple with fewer than two numbers raises
            // DatasetException naming that tuple.
            int tupleCount = (tuples = content.split(" ")).length;

            for(int tupleIndex = 0; tupleIndex < tupleCount; ++tupleIndex) {
               String tuple = tuples[tupleIndex];

               try {
                  String[] parts;
                  double x = Double.parseDouble((parts = tuple.split(","))[0]);
                  double y = Double.parseDouble(parts[1]);
                  coordinates.add(new Coordinate(x, y));
               } catch (Exception e) {
                  throw new DatasetException("Failed to read coordinate. " + tuple);
               }
            }
            break;
         case "posList":
         case "pos":
            // Space separated values; each group of dimension values is one point, of which x and y are kept
            for(int charIndex = 0; charIndex < content.length(); ++charIndex) {
               token = token + content.charAt(charIndex);
               if (content.charAt(charIndex) == ' ' || charIndex == content.length() - 1) {
                  ++count;
                  if (count == dimension || charIndex == content.length() - 1) {
                     try {
                        String[] parts;
                        double x = Double.parseDouble((parts = token.split(" "))[0]);
                        double y = Double.parseDouble(parts[1]);
                        coordinates.add(new Coordinate(x, y));
                        token = "";
                        count = 0;
                     } catch (Exception e) {
                        throw new DatasetException("Failed to read coordinates. " + token);
                     }
                  }
               }
            }
         }

         return (Coordinate[])coordinates.toArray(new Coordinate[coordinates.size()]);
      } catch (Throwable t) {
         throw t;
      }
   }

   /**
    * Returns the first free name from the given suffix upward; if name2 is taken, name gets name3.
    */
   private String uniqueName(String base, int suffix) {
      while(this.usedNames.contains(base + suffix)) {
         ++suffix;
      }

      return base + suffix;
   }
}
