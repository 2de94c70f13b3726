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
    private double distanceDegrees;
    private double cellWidth;
    private double cellHeight;
    private final GeometryFactory geometryFactory;
    private String requestedTable;
    
    public ClusterOperation(final QueryContext queryContext) {
        this.geometryFactory = new GeometryFactory();
        try {
            final String requiredParameter = queryContext.getRequiredParameter("points", "cluster");
            this.pointsTable = queryContext.getDatasets().get(requiredParameter);
            if (this.pointsTable == null) {
                throw new ReplyException(new StringBuilder().append("The Cluster operation expect a points data sorce with the name ").append(requiredParameter).append(". No such data source was added to the query. Please add the parameter cluster(points=").append("'data_source_name'").append(") to your cluster query.").toString());
            }
            final Map options = queryContext.getOptions();
            this.geographic = this.pointsTable.getCrs().isGeographic();
            final String requiredParameter2 = queryContext.getRequiredParameter("distance", "cluster");
            double distanceDegrees;
            try {
                distanceDegrees = GeometryUtil.parseCommaDecimal(requiredParameter2);
            }
            catch (NumberFormatException ex) {
                throw new ReplyException(new StringBuilder().append("The cluster operation need a numeric distance, the supplied distance was ").append(requiredParameter2).append(". Please add the parameter cluster(distance=").append("'numeric_value_here'").append(") to your cluster query.").toString());
            }
            DistanceUnit distanceUnit = DistanceUnit.METERS;
            if (options.get("distanceUnit") != null) {
                try {
                    distanceUnit = DistanceUnit.valueOf(((String)options.get("distanceUnit")).toUpperCase());
                }
                catch (IllegalArgumentException ex2) {
                    throw new ReplyException(new StringBuilder().append("Distance unit (parameter distanceUnit) need to be 'METERS' or 'DEGREES' it was ").append((String)options.get("distanceUnit")).append(".").toString());
                }
            }
            if (distanceUnit == DistanceUnit.METERS) {
                distanceDegrees /= this.pointsTable.getCrs().metersPerDegree();
            }
            this.distanceDegrees = distanceDegrees;
            this.cellWidth = (this.cellHeight = this.distanceDegrees / 2.0);
            if (this.geographic) {
                final double meanLatitude;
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
        final HashMap hashMap = new HashMap();
        this.assignToCells(hashMap);
        final ArrayList list;
        (list = new ArrayList()).addAll(hashMap.values());
        Collections.sort(list);
        final Iterator iterator = list.iterator();
        while (iterator.hasNext()) {
            ((GridCluster)iterator.next()).mergeNeighbors(hashMap);
        }
        final Point[] pointColumn = this.pointsTable.getPointColumn(this.pointsTable.getGeometryIndex());
        for (int n = list.size() - 1; n >= 0; --n) {
            final GridCluster gridCluster;
            if ((gridCluster = (GridCluster)list.get(n)).getIndices().size() > 0) {
                gridCluster.reassignBorder(hashMap, pointColumn, this.distanceDegrees, this.cellWidth / this.cellHeight);
            }
        }
        return this.buildResult(hashMap);
    }
    
    private OperationResult buildResult(final HashMap hashMap) {
        final ArrayList list = new ArrayList();
        final ArrayList list2 = new ArrayList();
        final String[] indexValues = this.pointsTable.getIndexValues();
        final Iterator iterator = hashMap.keySet().iterator();
        while (iterator.hasNext()) {
            final String s = (String)iterator.next();
            final Iterator iterator2 = ((GridCluster)hashMap.get(s)).getIndices().iterator();
            while (iterator2.hasNext()) {
                list.add(indexValues[((Integer)iterator2.next())]);
                list2.add(s);
            }
        }
        final String indexColumnName;
        final Dataset dataSet = new Dataset("ClusterAssociations", new String[] { indexColumnName = this.pointsTable.getIndexColumnName(), "Clusters_ClusterID" }, new ColumnType[] { ColumnType.STRING, ColumnType.STRING }, indexColumnName, new Object[] { list, list2 });
        final Dataset dataSet2 = this.buildClustersTable(hashMap);
        final ArrayList results = new ArrayList(2);
        if (this.requestedTable == null || this.requestedTable.equals("ClusterAssociations")) {
            results.add(dataSet);
        }
        if (this.requestedTable == null || this.requestedTable.equals("Clusters")) {
            results.add(dataSet2);
        }
        return new OperationResult(results);
    }
    
    @Override
    public final OperationResult executeEmpty() {
        return this.buildResult(new HashMap());
    }
    
    private void assignToCells(final HashMap hashMap) {
        final Point[] pointColumn = this.pointsTable.getPointColumn(this.pointsTable.getGeometryIndex());
        for (int i = 0; i < pointColumn.length; ++i) {
            final double x = pointColumn[i].getX();
            final double y = pointColumn[i].getY();
            final int n = (int)Math.floor(x / this.cellWidth);
            final int n2 = (int)Math.floor(y / this.cellHeight);
            final String key = GridCluster.cellKey(n, n2);
            GridCluster value;
            if ((value = (GridCluster)hashMap.get(key)) == null) {
                value = new GridCluster(n, n2);
                hashMap.put(key, value);
            }
            value.addPoint(i, x, y);
        }
    }
    
    private Dataset buildClustersTable(final HashMap hashMap) {
        final String[] array = new String[hashMap.keySet().size()];
        final Point[] array2 = new Point[hashMap.keySet().size()];
        final Integer[] array3 = new Integer[hashMap.keySet().size()];
        final Point[] pointColumn = this.pointsTable.getPointColumn(this.pointsTable.getGeometryIndex());
        int n = 0;
        final Iterator iterator = hashMap.keySet().iterator();
        while (iterator.hasNext()) {
            final String s = (String)iterator.next();
            final GridCluster gridCluster = (GridCluster)hashMap.get(s);
            array[n] = s;
            array2[n] = this.geometryFactory.createPoint(gridCluster.compactCenter(pointColumn, this.distanceDegrees, this.cellWidth / this.cellHeight));
            array3[n] = gridCluster.getIndices().size();
            ++n;
        }
        return new Dataset("Clusters", new String[] { "Clusters_ClusterID", "Clusters_ClusterCenter", "Clusters_PointCount" }, new ColumnType[] { ColumnType.STRING, ColumnType.POINT, ColumnType.INT }, "Clusters_ClusterID", new Object[] { array, array2, array3 });
    }
    
    // rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
        throw (T)thrown;
    }
}
