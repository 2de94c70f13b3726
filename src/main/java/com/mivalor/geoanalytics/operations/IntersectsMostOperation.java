/*
 * For each feature of the first dataset, picks the one candidate from the second dataset (or from
 * the same dataset when only one is given) whose intersection with it is largest, and records one
 * output row for it. The caller supplies the candidate feature numbers, and geometries and names
 * are read from dataset2 by those numbers. Results go into the inherited ids and names lists, plus
 * the relative-overlap lists when includeFirstOverlap or includeSecondOverlap is set, with one
 * entry for each feature that found a winner. The static block builds the operation's JSON
 * definition, with dataset2 optional.
 */
package com.mivalor.geoanalytics.operations;

import com.mivalor.areafiltering.GeometryUtil;
import com.mivalor.geoanalytics.data.ServiceException;
import java.util.Iterator;
import java.util.List;
import org.apache.log4j.Logger;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.TopologyException;

public final class IntersectsMostOperation extends SpatialOperation {
  public static final String definition;

  static {
    Parameter[] parameters = new Parameter[] {
        new Parameter("dataset1", "dataset", "Dataset containing geometries."),
        new Parameter("dataset2", "dataset", "Dataset containing geometries." )
            .markOptional(),
    };
    definition = Parameter.toOperationJson("IntersectsMost", null, parameters);

    logger = Logger.getLogger("com.mivalor.geoanalytics.operations.IntersectsMostOperation");
  }

  public IntersectsMostOperation(QueryContext queryContext) throws ServiceException {
    super(queryContext);
  }

  @Override
  public final void processFeature(int featureNum1, Geometry geometry1,
      String geom1Name, List geom2Candidates) {
    String closestName = null;
    // Holds the raw overlap (area or length) of the current winner, not a ratio.
    double bestRelOverlap = 0;
    double bestRelOverlapFirst = 0,
        bestRelOverlapSecond = 0;
    for (Iterator<Integer> it2 = geom2Candidates.iterator(); it2.hasNext(); ) {
      int featureNum2 = it2.next();
      // With a single dataset, a feature is never compared with itself.
      if (twoDatasets || featureNum1 != featureNum2) {
        String geom2Name = dataset2.getIndexValues()[featureNum2];
        Geometry geometry2 = dataset2.getGeometries()[featureNum2];
        boolean bothAreAreas =
            geometry2.getDimension() == 2
                && geometry1.getDimension() == 2;
        boolean intersects = false;
        // If the plain intersects test throws a TopologyException, it is retried once on
        // geometries repaired by GeometryUtil.makeValid. If that also fails, the error is logged
        // and the pair counts as not intersecting.
        try {
          intersects = geometry1.intersects(geometry2);
        } catch (TopologyException e) {
          try {
            logger.trace("Error when trying to find intersection between "
                + geom1Name + " and " + geom2Name + ", retrying.");
            intersects = GeometryUtil.makeValid(geometry1)
                .intersects(GeometryUtil.makeValid(geometry2));
          } catch (TopologyException e1) {
            logger.error("Error when trying to find intersection between "
                + geom1Name + " and " + geom2Name + ".");
          }
        }
        if (intersects) {
          try {
            Geometry intersection = intersectGeometries(geometry2, geometry1);
            double overlapDistance = 0;
            // Area pairs are scored by intersection area and any other pair by intersection
            // length. An intersection of another dimension, such as a point where two lines cross,
            // scores 0 and so can never win.
            if (bothAreAreas
                && intersection.getDimension() == 2) {
              overlapDistance = intersection.getArea();
            } else if (!bothAreAreas
                && intersection.getDimension() == 1) {
              overlapDistance = intersection.getLength();
            }
            // The strict comparison ignores zero scores and keeps the earlier candidate on ties.
            // For overlaps of 5, then 8, then 8, the second candidate wins.
            if (overlapDistance > bestRelOverlap) {
              if (this.includeFirstOverlap) {
                bestRelOverlapFirst =
                    overlapDistance / geometry1.getArea();
              }
              if (this.includeSecondOverlap) {
                intersection = intersectGeometries(geometry1, geometry2);
                bestRelOverlapSecond =
                    intersection.getArea() / geometry2.getArea();
              }
              bestRelOverlap = overlapDistance;
              closestName = geom2Name;
            }
          } catch (TopologyException e) {
            logger.debug("Error when trying to find intersection between "
                + geom1Name + " and " + geom2Name + ", .");
          }
        }
      }
    }
    // Features with no positive overlap add nothing to any list.
    if (closestName != null) {
      this.ids.add(geom1Name);
      this.names.add(closestName);
      if (this.includeFirstOverlap) {
        this.relativeOverlapsFirst.add(bestRelOverlapFirst);
      }
      if (this.includeSecondOverlap) {
        this.relativeOverlapsSecond.add(bestRelOverlapSecond);
      }
    }
  }

  @Override
  public final String defaultDatasetName() {
    return "intersectsmost";
  }

  private static Logger logger;
}
