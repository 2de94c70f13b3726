package com.mivalor.geoanalytics.operations;

import java.util.ArrayList;
import java.util.HashMap;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Point;

public final class GridCluster implements Comparable
{
    private int cellX;
    private int cellY;
    private final ArrayList indices;
    private double sumX;
    private double sumY;
    
    public GridCluster(final int cellX, final int cellY) {
        this.indices = new ArrayList();
        this.sumX = 0.0;
        this.sumY = 0.0;
        this.cellX = cellX;
        this.cellY = cellY;
    }
    
    public final void mergeNeighbors(final HashMap cells) {
        if (this.indices.isEmpty()) {
            return;
        }
        this.mergeCell(this.cellX - 1, this.cellY - 1, cells);
        this.mergeCell(this.cellX, this.cellY - 1, cells);
        this.mergeCell(this.cellX + 1, this.cellY - 1, cells);
        this.mergeCell(this.cellX - 1, this.cellY, cells);
        this.mergeCell(this.cellX + 1, this.cellY, cells);
        this.mergeCell(this.cellX - 1, this.cellY + 1, cells);
        this.mergeCell(this.cellX, this.cellY + 1, cells);
        this.mergeCell(this.cellX + 1, this.cellY + 1, cells);
    }
    
    private void mergeCell(final int x, final int y, final HashMap map) {
        final String key = cellKey(x, y);
        final GridCluster other;
        if ((other = (GridCluster)map.get(key)) == null) {
            return;
        }
        this.indices.addAll(other.indices);
        this.sumX += other.sumX;
        this.sumY += other.sumY;
        other.indices.clear();
        map.remove(key);
    }
    
    static String cellKey(final int n, final int n2) {
        return new StringBuilder().append(n).append("|").append(n2).toString();
    }
    
    public final void addPoint(final int n, final double num, final double num2) {
        this.sumX += num;
        this.sumY += num2;
        this.indices.add(Integer.valueOf(n));
    }
    
    private Coordinate centroid() {
        final int size = this.indices.size();
        return new Coordinate(this.sumX / size, this.sumY / size);
    }
    
    public final Coordinate compactCenter(final Point[] array, final double distanceMax, final double offsetThresholdX) {
        double num = 0.0;
        double num2 = 0.0;
        for (final Integer value : (ArrayList<Integer>)this.indices) {
            final int intValue = value;
            num += array[intValue].getX();
            num2 += array[intValue].getY();
        }
        final double n = num / this.indices.size();
        final double n2 = num2 / this.indices.size();
        for (final Integer value2 : (ArrayList<Integer>)this.indices) {
            final int intValue2 = value2;
            if (scaledDistanceSq(array[intValue2].getX(), array[intValue2].getY(), n, n2, offsetThresholdX) > distanceMax * distanceMax) {
                return this.centroid();
            }
        }
        return new Coordinate(n, n2);
    }
    
    public final ArrayList getIndices() {
        return this.indices;
    }
    
    public final void reassignBorder(final HashMap hm, final Point[] array, final double distanceMax, final double offsetThresholdX) {
        final ArrayList<GridCluster> list = new ArrayList<GridCluster>();
        for (int i = -2; i < 3; ++i) {
            collectCell(this.cellX + i, this.cellY - 2, hm, list);
            collectCell(this.cellX + i, this.cellY + 2, hm, list);
        }
        for (int j = -1; j < 2; ++j) {
            collectCell(this.cellX - 2, this.cellY + j, hm, list);
            collectCell(this.cellX + 2, this.cellY + j, hm, list);
        }
        ArrayList moved = null;
        for (final Integer value : (ArrayList<Integer>)this.indices) {
            final int intValue = value;
            GridCluster cluster = null;
            final Point point = array[intValue];
            final Coordinate centroid = this.centroid();
            double scaledDistanceSq = scaledDistanceSq(centroid.x, centroid.y, point.getX(), point.getY(), offsetThresholdX);
            for (final GridCluster cluster2 : list) {
                final GridCluster cluster3 = cluster2;
                double scaledDistanceSq2 = 0.0;
                final Coordinate centroid2 = cluster3.centroid();
                if ((scaledDistanceSq2 = scaledDistanceSq(centroid2.x, centroid2.y, point.getX(), point.getY(), offsetThresholdX)) < scaledDistanceSq) {
                    scaledDistanceSq = scaledDistanceSq2;
                    cluster = cluster3;
                }
            }
            if (cluster != null) {
                cluster.indices.add(Integer.valueOf(intValue));
                if (cluster.indices.size() == 1) {
                    cluster.sumX = point.getX();
                    cluster.sumY = point.getY();
                }
                else {
                    // scale the sums so that the mean stays the same with one more point
                    cluster.sumX *= cluster.indices.size() / (cluster.indices.size() - 1.0);
                    cluster.sumY *= cluster.indices.size() / (cluster.indices.size() - 1.0);
                }
                if (moved == null) {
                    moved = new ArrayList();
                }
                moved.add(Integer.valueOf(intValue));
            }
        }
        if (moved != null) {
            this.indices.removeAll(moved);
            this.sumX *= this.indices.size() / (double)(this.indices.size() + moved.size());
            this.sumY *= this.indices.size() / (double)(this.indices.size() + moved.size());
        }
    }
    
    private static void collectCell(final int n, final int n2, final HashMap hashMap, final ArrayList list) {
        final GridCluster cluster;
        if ((cluster = (GridCluster)hashMap.get(cellKey(n, n2))) != null) {
            list.add(cluster);
        }
    }
    
    // squared distance where the x difference is divided by the given scale
    private static double scaledDistanceSq(final double n, final double n2, final double n3, final double n4, final double num) {
        final double n5 = (n3 - n) / num;
        final double n6 = n4 - n2;
        return n5 * n5 + n6 * n6;
    }
    
    @Override
    public final int compareTo(final Object o) {
        final GridCluster gridCluster = (GridCluster)o;
        if (gridCluster == null) {
            throw new NullPointerException("Can not compare a cluster with null!");
        }
        return gridCluster.indices.size() - this.indices.size();
    }
}
