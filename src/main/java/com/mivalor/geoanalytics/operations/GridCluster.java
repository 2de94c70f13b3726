/*
 * Holds the points that fall into one grid cell, named by integer cell coordinates, as a list of
 * point indices plus running coordinate sums. ClusterOperation makes one per occupied cell and
 * calls mergeNeighbors on them from largest to smallest, so each absorbs the adjacent cells still
 * present. It then calls reassignBorder to move points to a nearer cluster two cells away, and
 * finally compactCenter for the reported center. The shared map of clusters keyed by cellKey is
 * updated in place, and merging removes absorbed cells from it.
 */
package com.mivalor.geoanalytics.operations;

import java.util.ArrayList;
import java.util.HashMap;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Point;

public final class GridCluster implements Comparable
{
    private int cellX;
    private int cellY;
    /**
     * Indices into the caller's point array; sumX and sumY hold the totals, so centroid() is their
     * mean.
     */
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
    
    /**
     * An emptied cluster has already been absorbed and removed from the map, so it does nothing.
     * Merging keeps this cluster's own cell coordinates, so later neighbor lookups stay relative
     * to its original cell.
     */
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
        // Clearing marks the absorbed cluster as empty for callers that still hold it in their
        // sorted list.
        other.indices.clear();
        map.remove(key);
    }
    
    static String cellKey(final int x, final int y) {
        // Example: cell (-1, 3) gives "-1|3"; this string is also the cluster id in the output
        // tables.
        return x + "|" + y;
    }
    
    public final void addPoint(final int index, final double x, final double y) {
        this.sumX += x;
        this.sumY += y;
        this.indices.add(Integer.valueOf(index));
    }
    
    private Coordinate centroid() {
        final int size = this.indices.size();
        return new Coordinate(this.sumX / size, this.sumY / size);
    }
    
    /**
     * Recomputes the mean from the actual points. If every point lies within distanceMax of it,
     * with x differences divided by offsetThresholdX, that mean is returned; otherwise it returns
     * the stored centroid, which reassignBorder may have held fixed while members changed.
     */
    public final Coordinate compactCenter(final Point[] points, final double distanceMax, final double offsetThresholdX) {
        double totalX = 0.0;
        double totalY = 0.0;
        for (final Integer index : (ArrayList<Integer>)this.indices) {
            totalX += points[index].getX();
            totalY += points[index].getY();
        }
        final double meanX = totalX / this.indices.size();
        final double meanY = totalY / this.indices.size();
        for (final Integer index : (ArrayList<Integer>)this.indices) {
            if (scaledDistanceSq(points[index].getX(), points[index].getY(), meanX, meanY, offsetThresholdX) > distanceMax * distanceMax) {
                return this.centroid();
            }
        }
        return new Coordinate(meanX, meanY);
    }
    
    public final ArrayList getIndices() {
        return this.indices;
    }
    
    public final void reassignBorder(final HashMap cells, final Point[] points, final double distanceMax, final double offsetThresholdX) {
        final ArrayList<GridCluster> neighbors = new ArrayList<GridCluster>();
        // Collects the ring of cells exactly two steps away: rows -2 and +2 across five columns,
        // and columns -2 and +2 for the three middle rows, 16 cells in all. Adjacent cells hold no
        // clusters after merging.
        for (int i = -2; i < 3; ++i) {
            collectCell(this.cellX + i, this.cellY - 2, cells, neighbors);
            collectCell(this.cellX + i, this.cellY + 2, cells, neighbors);
        }
        for (int j = -1; j < 2; ++j) {
            collectCell(this.cellX - 2, this.cellY + j, cells, neighbors);
            collectCell(this.cellX + 2, this.cellY + j, cells, neighbors);
        }
        ArrayList moved = null;
        // Each point moves to a neighbor whose centroid is strictly nearer than this cluster's
        // own; ties keep it here. This cluster's sums do not change inside the loop, so its
        // centroid stays fixed.
        for (final Integer index : (ArrayList<Integer>)this.indices) {
            GridCluster cluster = null;
            final Point point = points[index];
            final Coordinate centroid = this.centroid();
            double bestDistanceSq = scaledDistanceSq(centroid.x, centroid.y, point.getX(), point.getY(), offsetThresholdX);
            for (final GridCluster neighbor : neighbors) {
                double neighborDistanceSq = 0.0;
                final Coordinate neighborCentroid = neighbor.centroid();
                if ((neighborDistanceSq = scaledDistanceSq(neighborCentroid.x, neighborCentroid.y, point.getX(), point.getY(), offsetThresholdX)) < bestDistanceSq) {
                    bestDistanceSq = neighborDistanceSq;
                    cluster = neighbor;
                }
            }
            if (cluster != null) {
                cluster.indices.add(index);
                // Example: a neighbor with 2 points and sumX 10 (mean 5) gains a point; the size
                // becomes 3 and sumX 15, so the mean stays 5.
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
                moved.add(index);
            }
        }
        // Removal waits until after the loop, since removing from indices while iterating over it
        // would throw ConcurrentModificationException. The sums shrink in proportion so the mean
        // holds: 4 points with sumX 8 that lose one give sumX 6, mean still 2.
        if (moved != null) {
            this.indices.removeAll(moved);
            this.sumX *= this.indices.size() / (double)(this.indices.size() + moved.size());
            this.sumY *= this.indices.size() / (double)(this.indices.size() + moved.size());
        }
    }
    
    private static void collectCell(final int x, final int y, final HashMap cells, final ArrayList neighbors) {
        final GridCluster cluster;
        if ((cluster = (GridCluster)cells.get(cellKey(x, y))) != null) {
            neighbors.add(cluster);
        }
    }
    
    // squared distance where the x difference is divided by the given scale
    private static double scaledDistanceSq(final double x1, final double y1, final double x2, final double y2, final double scaleX) {
        final double dx = (x2 - x1) / scaleX;
        final double dy = y2 - y1;
        return dx * dx + dy * dy;
    }
    
    @Override
    public final int compareTo(final Object o) {
        final GridCluster gridCluster = (GridCluster)o;
        if (gridCluster == null) {
            throw new NullPointerException("Can not compare a cluster with null!");
        }
        // Orders by descending size. A 5-point cluster sorts before a 3-point one, because
        // comparing the 3-point cluster to it gives 5 - 3 = 2.
        return gridCluster.indices.size() - this.indices.size();
    }
}
