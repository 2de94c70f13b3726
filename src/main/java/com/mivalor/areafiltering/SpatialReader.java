/*
 * Loads geometries that intersect a rectangle from a SQL database and passes them to a
 * FeatureSink. The constructor reads connection settings, field names, radii and the query text
 * from the config node and opens a pool of one connection. process borrows that connection,
 * replaces :inMBR in the query with an engine-specific bounding-box test and runs it. It then
 * parses each row's geometry column as WKT text into a polygon, linestring or point, drawn under
 * the row's category. The result, statement and connection are released in a finally block.
 */
package com.mivalor.areafiltering;

import app.config.xml.ConfigNode;
import com.mivalor.http.pool.DriverConnectionPool;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

public final class SpatialReader extends Handler 
{
  private final String geometryQueryField;
  private final String geometryField;
  private final String connectionString;
  /**
   * Only mysql, in any letter case, selects MBRIntersects; every other value builds the && test
   * with ST_GeomFromText.
   */
  private final String dbEngine; // postgres or mysql
  private final String crsId;
  private final String query;
  private final String driver;
  private final String filterClause = null;
  private final DriverConnectionPool /*<Connection>*/ connections;
  
  private double lineRadius = 0;
  private double pointRadius = 0;
  
  public SpatialReader(ConfigNode cfg)
  {
    connectionString = cfg.getString("connectionString");
    driver = cfg.getStringOr("driver", (String) null);
    geometryField = cfg.getStringOr("geometryField", "geometry");
    // geometryQueryField goes into the WHERE test, while geometryField names the result column
    // that is parsed; the first defaults to the second.
    geometryQueryField = cfg.getStringOr("geometryQueryField", geometryField);
    dbEngine = cfg.getStringOr("dbEngine", "mysql");
    crsId = cfg.getStringOr("CRSID", "4326");
    lineRadius = cfg.getDouble("lineRadius", lineRadius);
    pointRadius = cfg.getDouble("pointRadius", pointRadius);
    // The query is the element's text; without a :inMBR token it runs unfiltered, and its rows
    // must carry a category column and the geometryField column.
    query = cfg.getText();
    if (driver == null) {
      connections = new DriverConnectionPool(null, connectionString, 1);
    } else {
      connections = new DriverConnectionPool(driver, connectionString, getClass().getClassLoader(), 1);
    }
  }

  @Override
  public final void process(Bounds b, FeatureSink feedback)
  {
    Connection con = null;
    PreparedStatement st = null;
    ResultSet rs = null;
    int count = 0;
    long t = System.currentTimeMillis();
    try {
      con = (Connection) connections.borrow();
      
      // Replace :inMBR with an intersection test against the bounds
      String sql = query.replaceAll("\\:inMBR", 
        (dbEngine.equalsIgnoreCase("mysql") ? 
        ("MBRIntersects(GeomFromText('Polygon(("+
           b.minX + " " + b.minY + ","+
           b.maxX() + " " + b.minY + ","+
           b.maxX() + " " + b.maxY() + ","+
           b.minX + " " + b.maxY() + ","+
           b.minX + " " + b.minY + "))'),"+
           geometryQueryField+")") :
           (geometryQueryField + " && ST_GeomFromText('Polygon(("+
           b.minX + " " + b.minY + ","+   
           b.maxX() + " " + b.minY + ","+
           b.maxX() + " " + b.maxY() + ","+
           b.minX + " " + b.maxY() + ","+
           b.minX + " " + b.minY + "))',"+crsId+")"))) ;
       
      // For Bounds(0,0,1,2) on mysql the token becomes MBRIntersects(GeomFromText('Polygon((0.0
      // 0.0,1.0 0.0,1.0 2.0,0.0 2.0,0.0 0.0))'),geometry), and the ring repeats its first corner
      // to close.
      st = con.prepareStatement(sql);
      // Asks the driver to fetch rows in batches of 20 rather than all at once.
      st.setFetchSize(20);
      
      rs = st.executeQuery();
      
      // Reused across rows: each holds one double[] per ring of the current polygon and is cleared
      // after it.
      ArrayList outXs = new ArrayList();
      ArrayList outYs = new ArrayList();
      while (rs.next()) {        
        count++;
        String cat = rs.getString("category");
        String geom = rs.getString(geometryField);
        // Dispatch is by WKT prefix, so MULTIPOLYGON and other types reach the final else.
        if (geom.startsWith("POLYGON")) {
          boolean drawn = true;
          // Starts just past the outer parenthesis, so parseRing next finds the first ring's '('.
          int strpos = geom.indexOf('(')+1;  
          // try to read ring. May fail if geometry too big
          try {
            while ((strpos = parseRing(geom, strpos, outXs, outYs)) != -1);
          } catch (RuntimeException e) {
            // A malformed number or a missing parenthesis skips only this polygon; later rows are
            // still read.
            System.out.println("Error when reading polygon coordinates (skipped) for category : "+cat+", geometry (too big??), "+geom.length()+", "+geom.substring(0, Math.min(100, geom.length()))+" ...");
            e.printStackTrace();                    
            drawn = false;
          }
          
          // Draw and reset. Reuse mem
          if (drawn) {
            feedback.drawPolygons(outXs, outYs, cat);
          }
          // Cleared even after a failure, so partly parsed rings never carry into the next
          // polygon.
          outXs.clear();
          outYs.clear();
        } else if (geom.startsWith("LINESTRING")) {
          boolean drawn = true;
          // try to read linestring.
          double [][] coords = null;
          try {
            coords = parseLinestring(geom);
          } catch (RuntimeException e) {
            System.out.println("Error when reading linestring coordinates (skipped) for category : "+cat+", geometry (too big??), "+geom.length());
            e.printStackTrace();
            drawn = false;
          }
          
          if (drawn) {
            feedback.drawPolyline(coords[0], coords[1], lineRadius, cat);
          }

        } else if (geom.startsWith("POINT")) {
          // Point parse errors are not caught here and end the whole call.
          double [] xy = parseXY(geom);
          feedback.drawPoint(xy[0], xy[1], pointRadius, cat);
        } else {
          // This RuntimeException is not an SQLException, so it passes through the catch and
          // aborts the remaining rows once finally has run.
          throw new RuntimeException("Unsupported geometry in reply: "+geom);
        }  
      }
      st.close();
    } catch (SQLException e) {
      throw new RuntimeException("SQL Reader failed: "+e.getMessage());
    } finally {
      if (rs != null) {
        try {
          rs.close();
        } catch (SQLException e) {
          System.out.println("Error when closing result: "+e);
        }
      }
      if (st != null) {
        try {
          st.close();
        } catch (SQLException e) {
          System.out.println("Error when closing statement: "+e);
        }       
      }
      if (con != null) {
        connections.release(con);
      }
      t = System.currentTimeMillis()-t;
      System.out.println("Added "+count+" objects in "+t+"ms");
    }
  }
  
  /** <b>POLYGON</b>((x y, x y, ...)(x y, ...)) 
   * @return position after the parsed ring, or -1 if there are no more rings
   */
  private static int parseRing(final String geom, final int strpos, ArrayList outX, ArrayList outY)
  {
     // Each call takes the next '(' at or after strpos and reads up to the first ')'; when no '('
     // remains, -1 ends the caller's loop.
     int ringStart = geom.indexOf('(', strpos);
     if (ringStart < 0) {
       return -1;
     }
     int ringEnd = geom.indexOf(')', ringStart);
     // split each pt
     String ptStr = geom.substring(ringStart+1, ringEnd);
     String [] pts = ptStr.split(",");
     double [] xs = new double[pts.length];
     double [] ys = new double[pts.length];
     for (int i = 0; i < pts.length; i++) {
       // Coordinates are split on runs of spaces and any third value is ignored; a leading space
       // makes xy[0] empty and parseDouble throws.
       String [] xy = pts[i].split(" +");
       xs[i] = Double.parseDouble(xy[0]);
       ys[i] = Double.parseDouble(xy[1]);
     }
     outX.add(xs);
     outY.add(ys);
     return ringEnd+1;
  }
  
  /** LINESTRING(x y, x y, ...)
  */
  private static double[][] parseLinestring(String wkt)
  {
     // Reads the text between the first '(' and the next ')' with the same point and coordinate
     // rules as parseRing.
     int ringStart = wkt.indexOf('(');
     if (ringStart < 0) {
       throw new RuntimeException("Invalid linestring");
     }
     int ringEnd = wkt.indexOf(')', ringStart);
     // split each pt
     String ptStr = wkt.substring(ringStart+1, ringEnd);
     String [] pts = ptStr.split(",");
     double [] xs = new double[pts.length];
     double [] ys = new double[pts.length];
     for (int i = 0; i < pts.length; i++) {
       String [] xy = pts[i].split(" +");
       xs[i] = Double.parseDouble(xy[0]);
       ys[i] = Double.parseDouble(xy[1]);
     }
     double [][] out = new double[][] {
       xs, ys
     };
     return out;
  }

  private static double[] parseXY(String wkt)
  {
     int ringStart = wkt.indexOf('(');
     if (ringStart < 0) {
       throw new RuntimeException("Invalid point");
     }
     int ringEnd = wkt.indexOf(')', ringStart);
     // split each pt
     String ptStr = wkt.substring(ringStart+1, ringEnd);
     // Extra components past x and y are ignored.
     String [] pts = ptStr.split(" +");
     if (pts.length < 2) {
       throw new RuntimeException("Invalid point, too few components");
     }
     double x = Double.parseDouble(pts[0]);
     double y = Double.parseDouble(pts[1]);
     return new double[] {
       x, y
     };
  }
}
