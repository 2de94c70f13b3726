/*
 * Manages a SQL table of category and geometry rows keyed by tile id. The constructor reads
 * connection settings and opens a pool of one connection. It then creates the table with category,
 * tileid and geometry columns if it is missing, reporting SQL failures as a ConfigException.
 * cleanTile deletes a tile's rows, and openTile hands this instance to a new SpatialBatchWriter.
 * table, geomFunction and connections are package-visible and escapeSql is protected.
 */
package com.mivalor.areafiltering;

import app.config.xml.ConfigException;
import app.config.xml.ConfigNode;
import com.mivalor.http.pool.DriverConnectionPool;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

public final class SpatialTileWriter extends TileCleaner
{
  /// SQL URL
  private final String connectionString;
  private final String driver;
  private final String dbEngine; // postgres or mysql
  
  final String table;
  final String geomFunction;
  
  final DriverConnectionPool connections;
  
  public SpatialTileWriter(ConfigNode cfg)
  {    
    connectionString = cfg.getString("connectionString");
    driver = cfg.getString("driver");
    dbEngine = cfg.getStringOr("dbEngine", "mysql");
    cfg.getStringOr("CRSID", "4326");

    table = cfg.getString("table");
    
    // Only the exact string mysql picks GeomFromText; this check is case-sensitive.
    geomFunction = dbEngine.equals("mysql") ? " GeomFromText" : "ST_GeomFromText";
    
    if (driver == null) {
      connections = new DriverConnectionPool(null, connectionString, 1);
    } else {
      connections = new DriverConnectionPool(driver, connectionString, getClass().getClassLoader(), 1);
    }
    
    try {
       Connection con = null;
       Statement st = null;
       try {
         con = (Connection) connections.borrow();
         // Autocommit makes the create table statement take effect without an explicit commit.
         con.setAutoCommit(true);
         
         st = con.createStatement();
      
         st.executeUpdate("create table if not exists "+table+" ("+
              "category varchar(200) not null,"+
              " tileid varchar(50),"+
              " geometry GEOMETRY not null"+
              ");");
       }
       finally {
         // A failure while closing also turns into the ConfigException below.
         if (st != null) st.close();
         if (con != null) connections.release(con);
       }      
    } catch (SQLException e) {
      throw new ConfigException("Failed to connect to database: "+e);
    }   
  } 
  

  @Override
  public final void cleanTile(String tileId)
  {
    Connection con = null;
    PreparedStatement st = null;
    try {
      con = (Connection) connections.borrow();
      // The tile id is bound as a parameter, while the table name comes straight from the config.
      st = con.prepareStatement("delete from "+table+" where tileid=?");
      st.setString(1, tileId);
      st.executeUpdate();
    } catch (SQLException e) {
      throw new RuntimeException(e);      
    } finally {
      try {
        if (st != null) st.close();
      } catch (SQLException e) {
        e.printStackTrace();
      }
      if (con != null) {
        connections.release(con);
      }
    }
  }  
  
  private static String replaceChar(String s, char ch, String rep)
  {
      int pos = s.indexOf(ch);
      // Recurses on the text after each match, so inserted text is never rescanned: replacing the
      // quote in a'b'c with backslash-quote gives a\'b\'c.
      return (pos < 0) ? s : (s.substring(0, pos) + rep + replaceChar(s.substring(pos+1), ch, rep));  
  }

  static protected String escapeSql(String s)
  {
    // Backslashes are doubled first so the backslashes added by later steps are not doubled again.
    s = replaceChar(s, '\\', "\\\\");
    s = replaceChar(s, '\0', "\\0");
    s = replaceChar(s, '\t', "\\t");
    s = replaceChar(s, '\n', "\\n");
    s = replaceChar(s, '\r', "\\r");
    s = replaceChar(s, '\'', "\\'");
    s = replaceChar(s, '\"', "\\\"");    
    return s;
  }

  @Override
  public final TileWriter openTile(String tileId)
  {
    // The tile id is not passed on.
    return new SpatialBatchWriter(this);
  }  
} // SpatialTileWriter
