/*
 * Collects polygons into one multi-row SQL insert and runs it once. writePolygon appends a
 * placeholder tuple to the statement text and queues three string values as WKT geometry; finish
 * borrows a connection from the store, binds the values in order, executes, then discards both
 * buffers, so it must be the last call.
 */
package com.mivalor.areafiltering;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;

public final class SpatialBatchWriter extends TileWriter
{
  private SpatialTileWriter store;
  private StringBuilder sql = new StringBuilder();
  private ArrayList params = new ArrayList();
  private int polygonCount = 0;
  private int ringCount = 0;

  SpatialBatchWriter(SpatialTileWriter store)
  {
    this.store = store;
    
    sql.append("insert into "+store.table+
              " (category, tileId, geometry) values ");
  }

  @Override
  public final void writePolygon(ArrayList xgons, ArrayList ygons, String category, String tileId)
  {
    // Separates value tuples, so the second polygon yields "values (?,?,f(?)) ,(?,?,f(?)) ".
    if (polygonCount != 0) sql.append(',');
    polygonCount++;
    // The first ring is the outer boundary and the rest are holes: three rings add two.
    ringCount += xgons.size()-1;
    sql.append("(?,?,");
    sql.append(store.geomFunction+"(?)) ");

    StringBuilder wkt = new StringBuilder("POLYGON(");
    for (int ring = 0; ring < xgons.size(); ring++) {
      if (ring != 0) wkt.append(',');  
      appendRing(wkt, (double[]) xgons.get(ring), (double[]) ygons.get(ring));
    }
    wkt.append(")");

    // Order must match the placeholders: category, tileId, geometry.
    params.add(category);
    params.add(tileId);
    params.add(wkt.toString());
  }

  final private static void appendRing(StringBuilder out, double xs[], double ys[])
  {
    out.append('(');
    // Each point prints as "x y", pairing xs[i] with ys[i].
    for (int i = 0; i < xs.length; i++) {
      if (i > 0) out.append(',');
      out.append(xs[i]);
      out.append(' ');
      out.append(ys[i]);
    }
    out.append(')');
  }
  
  @Override
  public final void finish()
  {
  
    Connection con = null;
    PreparedStatement st = null;
    try {
      // An empty batch borrows no connection, though finally still clears the buffers.
      if (polygonCount == 0) return;
      con = (Connection) store.connections.borrow();
      con.setAutoCommit(true);
      st = con.prepareStatement(sql.toString());
      // JDBC indexes are 1-based, so polygon k binds indexes 3k+1 to 3k+3.
      for (int i = 0; i < params.size(); i++) {
        st.setString(i+1, (String) params.get(i));
      }
      st.executeUpdate();
      System.out.println("Written "+polygonCount+" polygons with a total of "+ringCount+" inner rings.");
    } catch (SQLException e) {
      throw new RuntimeException("Failed to write SQL: "+e);
    } finally {
      sql = null;
      params = null;
      try {
        if (st != null) st.close();
        if (con != null) store.connections.release(con);
      } catch (SQLException e) {
        System.out.println("Failed to close: "+e);
      }
    }
  }
}
