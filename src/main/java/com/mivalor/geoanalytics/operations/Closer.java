/*
 * Pairs origin geometries with target geometries lying within a fixed positive distance of them
 * and returns those pairs as a four-column association dataset. The constructor validates the two
 * named datasets and the distance, then replaces both datasets with the output of a
 * TransformOperation driven by one SpatialIndex2 built from the origins. execute() queries the
 * targets with each origin's envelope widened by the distance. collectWithin() confirms each
 * candidate by exact distance and appends it to three parallel lists, which buildResult() turns
 * into columns. executeEmpty() builds the same columns with no rows.
 */
package com.mivalor.geoanalytics.operations;

import java.util.ArrayList;
import java.util.List;

import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.operation.distance.DistanceOp;

import com.mivalor.geoanalytics.datasource.ColumnType;
import com.mivalor.geoanalytics.datasource.Dataset;
import com.mivalor.geoanalytics.datasource.SpatialIndex2;
import com.mivalor.geoanalytics.data.ReplyException;
import com.mivalor.geoanalytics.data.ServiceException;
import com.mivalor.areafiltering.GeometryUtil;

public final class Closer extends Operation
{
  /**
   * Search radius in the geometries' coordinate units; the constructor rejects zero and negative
   * values.
   */
  private double maxDistance;

  public Closer(QueryContext context)
    throws ServiceException
  {
    if (context.getDatasets().size() != 2) {
      throw new QueryException("The Closer operation expect two dataset, got " + context.getDatasets().size() + ".");
    }
    String oName = context.getRequiredParameter("dataset1", "closer");
    String tName = context.getRequiredParameter("dataset2", "closer");

    this.origins = context.getDatasets().get(oName);
    if (this.origins == null) {
      throw new ServiceException("Missing datasource named " + oName);
    }

    this.targets = context.getDatasets().get(tName);
    if (this.targets == null) {
      throw new ServiceException("Missing datasource named " + tName);
    }

    try
    {
      // A NumberFormatException from parsing becomes the ReplyException below; zero and negative
      // values are rejected here.
      this.maxDistance = GeometryUtil.parseCommaDecimal(context.getRequiredParameter("distance", "closest operation"));
      if (this.maxDistance <= 0.0D)
        throw new ReplyException("The distance must be a positive number, was '" + context.getRequiredParameter("distance", "closesr operation") + "'.");
    }
    catch (NumberFormatException ne)
    {
      throw new ReplyException("The distance must be a number, was '" + context.getRequiredParameter("distance", "closesr operation") + "'.");
    }

    // Both datasets are transformed with an index built from the origins
    SpatialIndex2 index = new SpatialIndex2(this.origins);

    // Reassigning the fields means execute() reads row positions from targets.query and geometries
    // from the arrays of the same transformed dataset.
    this.origins = new TransformOperation(this.origins, index)
            .execute()
            .getDatasets()
            .get(0);
    this.targets = new TransformOperation(this.targets, index)
            .execute()
            .getDatasets()
            .get(0);
  }

  @Override
  public final OperationResult execute()
  {
    int oSize = this.origins.getRowCount();

    this.sourceNames = new ArrayList();
    this.targetNames = new ArrayList();
    this.distances = new ArrayList();
    for (int i = 0; i < oSize; i++) {
      String name = this.origins.getIndexValues()[i];
      Geometry orig = this.origins.getGeometries()[i];

      // The widened envelope only picks candidates; corners admit farther geometries, e.g. an
      // origin at (10,10) with distance 5 gives the box 5..15, so a target at (14,14), about 5.66
      // away, is a candidate that collectWithin then drops.
      Envelope area = orig.getEnvelopeInternal();
      area.expandBy(this.maxDistance);
      List indexes = this.targets.query(area);
      collectWithin(orig, name, indexes);
    }

    return buildResult();
  }

  private void collectWithin(Geometry orig, String name, List idxs)
  {
    // idxs holds Integer row positions into the targets; each accepted pair appends to all three
    // lists together, so entry i of each list describes one pair.
    for (Integer idx : (List<Integer>) idxs) {
      String tName = this.targets.getIndexValues()[idx.intValue()];
      Geometry t = this.targets.getGeometries()[idx.intValue()];
      double distance = new DistanceOp(orig, t).distance();

      if ((distance <= this.maxDistance) && (distance >= 0.0D)) {
        this.sourceNames.add(name);
        this.distances.add(Double.valueOf(distance));
        this.targetNames.add(tName);
      }
    }
  }

  private OperationResult buildResult()
  {
    // E.g. datasets 'shops' and 'stops' give the key column 'shopsTostopsRelationKey'.
    String idColumn = this.origins.getName() + "To" + this.targets.getName() + "RelationKey";
    String sName = this.origins.getIndexColumnName();
    String tName = this.targets.getIndexColumnName();

    // Equal index column names are qualified with their dataset names, e.g. 'id' in both becomes
    // 'shops.id' and 'stops.id', so the two columns stay distinct.
    if (sName.equals(tName)) {
      sName = this.origins.getName() + "." + sName;
      tName = this.targets.getName() + "." + tName;
    }

    String[] colNames = { 
      idColumn, sName, tName, this.origins
      .getName() + "_" + this.targets.getName() + "_Distance" };
    ColumnType[] colTypes = { 
      ColumnType.INT, 
      ColumnType.STRING, ColumnType.STRING, 
      ColumnType.NUMBER };
    // Relation keys are the row numbers 0..n-1 in the order pairs were found, which follows origin
    // row order.
    int[] ids = new int[this.sourceNames.size()];
    String[] sids = new String[this.sourceNames.size()];
    String[] tids = new String[this.targetNames.size()];
    double[] dist = new double[this.distances.size()];
    for (int i = 0; i < dist.length; i++) {
      ids[i] = i;
      sids[i] = ((String)this.sourceNames.get(i));
      tids[i] = ((String)this.targetNames.get(i));
      dist[i] = ((Double)this.distances.get(i)).doubleValue();
    }

    Object[] colValues = { ids, sids, tids, dist };
    Dataset results = new Dataset("CloserAssociations", colNames, colTypes, sName, colValues);
    List datasets = new ArrayList();
    datasets.add(results);
    return new OperationResult(datasets);
  }

  @Override
  public final OperationResult executeEmpty()
  {
    // Fresh empty lists give buildResult() the normal column layout with zero rows.
    this.sourceNames = new ArrayList();
    this.targetNames = new ArrayList();
    this.distances = new ArrayList();
    return buildResult();
  }

  /**
   * Field initializers run before the constructor body wherever they appear, so these nulls never
   * overwrite the datasets set there; the lists stay null until execute() or executeEmpty()
   * creates them, which buildResult() depends on.
   */
  private Dataset origins = null;
  private Dataset targets = null;
  private List sourceNames = null;
  private List targetNames = null;
  private List distances = null;
}
