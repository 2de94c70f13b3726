/*
 * Groups the points of one dataset into clusters on a grid whose cells measure half the requested
 * distance. It returns a point-to-cluster table and a cluster table with centers and counts. The
 * constructor finds the points dataset, turns the distance into degrees and sizes the cells,
 * widening them by a latitude factor for geographic coordinates. execute bins every point with
 * assignToCells, then lets the fullest cells absorb their eight neighbors through GridCluster,
 * then moves border points to nearer clusters two cells away, and finally hands the remaining cell
 * map to buildResult. The map, keyed by "x|y" cell strings, is the state these steps share and
 * change in place.
 */
package com.mivalor.geoanalytics.operations;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import com.mivalor.areafiltering.GeometryUtil;
import com.mivalor.geoanalytics.data.ReplyException;
import com.mivalor.geoanalytics.datasource.ColumnType;
import com.mivalor.geoanalytics.datasource.Crs;
import com.mivalor.geoanalytics.datasource.Dataset;
import com.mivalor.geoanalytics.datasource.DatasetException;
import com.mivalor.geoanalytics.datasource.DistanceUnit;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.Point;

public final class ClusterOperation extends Operation
{
    private Dataset pointsTable;
    private boolean geographic;
    /**
     * Search radius in coordinate degrees after unit conversion; GridCluster.compactCenter also
     * uses it as its outlier threshold.
     */
    private double distanceDegrees;
    /**
     * Cell sides: the height is half the distance, and the width equals it unless scaled for
     * latitude; their ratio is passed to GridCluster as the x scale.
     */
    private double cellWidth;
    private double cellHeight;
    private final GeometryFactory geometryFactory;
    /**
     * Value of the requestTable option: null returns both tables, "ClusterAssociations" or
     * "Clusters" returns only that one, and any other value returns neither.
     */
    private String requestedTable;
    
    public ClusterOperation(final QueryContext queryContext) {
        this.geometryFactory = new GeometryFactory();
        try {
            final String pointsName = queryContext.getRequiredParameter("points", "cluster");
            this.pointsTable = queryContext.getDatasets().get(pointsName);
            if (this.pointsTable == null) {
                throw new ReplyException("The Cluster operation expect a points data sorce with the name " + pointsName + ". No such data source was added to the query. Please add the parameter cluster(points='data_source_name') to your cluster query.");
            }
            final Map options = queryContext.getOptions();
            this.geographic = this.pointsTable.getCrs().isGeographic();
            final String distanceText = queryContext.getRequiredParameter("distance", "cluster");
            double distanceDegrees;
            try {
                distanceDegrees = GeometryUtil.parseCommaDecimal(distanceText);
            }
            catch (NumberFormatException ex) {
                throw new ReplyException("The cluster operation need a numeric distance, the supplied distance was " + distanceText + ". Please add the parameter cluster(distance='numeric_value_here') to your cluster query.");
            }
            // Only METERS changes the number; any other parsed unit leaves the distance as given,
            // in degrees. Upper-casing lets "meters" match.
            DistanceUnit distanceUnit = DistanceUnit.METERS;
            if (options.get("distanceUnit") != null) {
                try {
                    distanceUnit = DistanceUnit.valueOf(((String)options.get("distanceUnit")).toUpperCase());
                }
                catch (IllegalArgumentException ex2) {
                    throw new ReplyException("Distance unit (parameter distanceUnit) need to be 'METERS' or 'DEGREES' it was " + options.get("distanceUnit") + ".");
                }
            }
            if (distanceUnit == DistanceUnit.METERS) {
                // Example: if metersPerDegree gives 100000, a distance of 1000 becomes 0.01
                // degrees and each cell side 0.005.
                distanceDegrees /= this.pointsTable.getCrs().metersPerDegree();
            }
            this.distanceDegrees = distanceDegrees;
            this.cellWidth = (this.cellHeight = this.distanceDegrees / 2.0);
            if (this.geographic) {
                final double meanLatitude;
                // meanLatitude already keeps its value within [-90, 90]; at exactly a pole the
                // width is left unscaled.
                if ((meanLatitude = this.meanLatitude()) < 90.0 && meanLatitude > -90.0) {
                    this.cellWidth /= Crs.latitudeScale(meanLatitude);
                }
            }
            this.requestedTable = (String)options.get("requestTable");
        }
        catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }
    
    /**
     * Despite the local names, min ends as the largest y and max as the smallest, each held within
     * [-90, 90], so the result is the midpoint of the latitude extent, not the average. Example: y
     * values 10, 20 and 50 give 50 and 10, returning 30; with no points it returns 0.
     */
    private double meanLatitude() {
        try {
            double min = -90.0;
            double max = 90.0;
            try {
                for (final Point point : this.pointsTable.getPointColumn(this.pointsTable.getGeometryIndex())) {
                    final double y = point.getCoordinate().y;
                    min = Math.max(min, y);
                    max = Math.min(max, y);
                }
            }
            catch (DatasetException ex) {
                throw new ReplyException(ex);
            }
            catch (ClassCastException ex2) {
                throw new ReplyException(ex2);
            }
            return (min + max) / 2.0;
        }
        catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }
    
    @Override
    public final OperationResult execute() {
        final HashMap cells = new HashMap();
        this.assignToCells(cells);
        final ArrayList clusters = new ArrayList(cells.values());
        // compareTo orders by descending point count, so the fullest cells absorb their neighbors
        // first. Each merge empties the absorbed cluster and removes it from the map; emptied ones
        // stay in the list, and mergeNeighbors skips them. Afterwards, no two clusters left in the
        // map sit in adjacent cells.
        Collections.sort(clusters);
        final Iterator iterator = clusters.iterator();
        while (iterator.hasNext()) {
            ((GridCluster)iterator.next()).mergeNeighbors(cells);
        }
        final Point[] pointColumn = this.pointsTable.getPointColumn(this.pointsTable.getGeometryIndex());
        // Reassignment runs from the smallest clusters up, and the size check skips those emptied
        // by merging. The width/height ratio makes an x step of one cell width count the same as a
        // y step of one cell height.
        for (int i = clusters.size() - 1; i >= 0; --i) {
            final GridCluster gridCluster;
            if ((gridCluster = (GridCluster)clusters.get(i)).getIndices().size() > 0) {
                gridCluster.reassignBorder(cells, pointColumn, this.distanceDegrees, this.cellWidth / this.cellHeight);
            }
        }
        return this.buildResult(cells);
    }
    
    /**
     * Writes one association row per point held by a remaining cluster, with the point's index
     * value and the cell key as cluster id; row order follows HashMap iteration.
     */
    private OperationResult buildResult(final HashMap cells) {
        final ArrayList pointIds = new ArrayList();
        final ArrayList clusterIds = new ArrayList();
        final String[] indexValues = this.pointsTable.getIndexValues();
        final Iterator iterator = cells.keySet().iterator();
        while (iterator.hasNext()) {
            final String clusterId = (String)iterator.next();
            final Iterator indices = ((GridCluster)cells.get(clusterId)).getIndices().iterator();
            while (indices.hasNext()) {
                pointIds.add(indexValues[((Integer)indices.next())]);
                clusterIds.add(clusterId);
            }
        }
        final String indexColumnName;
        // The association table reuses the points table's index column name as its own index
        // column.
        final Dataset associations = new Dataset("ClusterAssociations", new String[] { indexColumnName = this.pointsTable.getIndexColumnName(), "Clusters_ClusterID" }, new ColumnType[] { ColumnType.STRING, ColumnType.STRING }, indexColumnName, new Object[] { pointIds, clusterIds });
        final Dataset clustersTable = this.buildClustersTable(cells);
        final ArrayList results = new ArrayList(2);
        if (this.requestedTable == null || this.requestedTable.equals("ClusterAssociations")) {
            results.add(associations);
        }
        if (this.requestedTable == null || this.requestedTable.equals("Clusters")) {
            results.add(clustersTable);
        }
        return new OperationResult(results);
    }
    
    @Override
    public final OperationResult executeEmpty() {
        // An empty cell map yields the requested tables with no rows.
        return this.buildResult(new HashMap());
    }
    
    private void assignToCells(final HashMap cells) {
        final Point[] pointColumn = this.pointsTable.getPointColumn(this.pointsTable.getGeometryIndex());
        for (int i = 0; i < pointColumn.length; ++i) {
            final double x = pointColumn[i].getX();
            final double y = pointColumn[i].getY();
            // Math.floor puts negative coordinates in the correct cell: with cell sides 0.005, a
            // point at (0.012, -0.003) lands in cell (2, -1) with key "2|-1".
            final int cellX = (int)Math.floor(x / this.cellWidth);
            final int cellY = (int)Math.floor(y / this.cellHeight);
            final String key = GridCluster.cellKey(cellX, cellY);
            GridCluster cluster;
            if ((cluster = (GridCluster)cells.get(key)) == null) {
                cluster = new GridCluster(cellX, cellY);
                cells.put(key, cluster);
            }
            cluster.addPoint(i, x, y);
        }
    }
    
    private Dataset buildClustersTable(final HashMap cells) {
        final String[] clusterIds = new String[cells.keySet().size()];
        final Point[] centers = new Point[cells.keySet().size()];
        final Integer[] pointCounts = new Integer[cells.keySet().size()];
        final Point[] pointColumn = this.pointsTable.getPointColumn(this.pointsTable.getGeometryIndex());
        int row = 0;
        final Iterator iterator = cells.keySet().iterator();
        while (iterator.hasNext()) {
            final String clusterId = (String)iterator.next();
            final GridCluster gridCluster = (GridCluster)cells.get(clusterId);
            clusterIds[row] = clusterId;
            // compactCenter uses the mean of the member points unless one lies farther than the
            // distance from it; in that case it uses the cluster's stored centroid.
            centers[row] = this.geometryFactory.createPoint(gridCluster.compactCenter(pointColumn, this.distanceDegrees, this.cellWidth / this.cellHeight));
            pointCounts[row] = gridCluster.getIndices().size();
            ++row;
        }
        // Cluster ids are the cell keys, so they match the second column of the association table.
        return new Dataset("Clusters", new String[] { "Clusters_ClusterID", "Clusters_ClusterCenter", "Clusters_PointCount" }, new ColumnType[] { ColumnType.STRING, ColumnType.POINT, ColumnType.INT }, "Clusters_ClusterID", new Object[] { clusterIds, centers, pointCounts });
    }
    
    // rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
        // The unchecked cast to T lets checked exceptions pass as unchecked; the RuntimeException
        // return type only lets callers write throw sneakyThrow(...).
        throw (T)thrown;
    }
}
