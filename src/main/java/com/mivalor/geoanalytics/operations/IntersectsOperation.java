/*
 * Records every intersecting pair between a feature of the first dataset and its candidates from
 * the second (or from the same dataset when only one is given), one row per pair rather than only
 * the best one. Each pair appends its two names to the inherited ids and names lists. When
 * requested, it also appends the intersection area divided by each geometry's own area to the
 * relative-overlap lists. The static block builds the JSON definition, with dataset2 optional.
 */
package com.mivalor.geoanalytics.operations;

import com.mivalor.areafiltering.GeometryUtil;
import com.mivalor.geoanalytics.data.ServiceException;
import java.util.Iterator;
import java.util.List;
import org.apache.log4j.Logger;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.TopologyException;

public final class IntersectsOperation extends SpatialOperation {
  public static final String definition;

  static {
    Parameter[] parameters = new Parameter[] {
        new Parameter("dataset1", "dataset", "Dataset containing geometries."),
        new Parameter("dataset2", "dataset", "Dataset containing geometries." )
            .markOptional(),
    };
    definition = Parameter.toOperationJson("Intersects", null, parameters);

    logger = Logger.getLogger("com.mivalor.geoanalytics.operations.IntersectsOperation");
  }

  public IntersectsOperation(QueryContext queryContext) throws ServiceException {
    super(queryContext);
  }

  @Override
  public final void processFeature(int featureNum1, Geometry geometry1,
      String geom1Name, List geom2Candidates) {
    for (Iterator<Integer> it2 = geom2Candidates.iterator(); it2.hasNext(); ) {
      int featureNum2 = it2.next();

      // Skips pairing a feature with itself when only one dataset is compared.
      if (twoDatasets || featureNum1 != featureNum2) {
        String geom2Name = dataset2.getIndexValues()[featureNum2];
        Geometry geometry2 = dataset2.getGeometries()[featureNum2];

        boolean intersects = false;
        // A TopologyException triggers one retry on geometries repaired by makeValid. A second
        // failure is logged and the pair is skipped entirely.
        try {
          intersects = geometry1.intersects(geometry2);
        } catch (TopologyException e) {
          try {
            logger.trace("Error when trying to find intersection between "
                + geom1Name + " and " + geom2Name + ", retrying.");
            intersects =
                GeometryUtil.makeValid(geometry1).intersects(
                    GeometryUtil.makeValid(geometry2));
          } catch (TopologyException e1) {
            logger.error("Error when trying to find intersection between "
                + geom1Name + " and " + geom2Name + ".");

            continue;
          }
        }
        if (intersects) {
          // Ratio example: an intersection area of 2 over a first geometry of area 8 gives 0.25.
          if (this.includeFirstOverlap) {
            Geometry intersection =
                intersectGeometries(geometry2, geometry1);
            double relativeOverlap =
                intersection.getArea() / geometry1.getArea();
            this.relativeOverlapsFirst.add(relativeOverlap);
          }
          if (this.includeSecondOverlap) {
            Geometry intersection =
                intersectGeometries(geometry1, geometry2);
            double relativeOverlap =
                intersection.getArea() / geometry2.getArea();
            this.relativeOverlapsSecond.add(relativeOverlap);
          }
          // Each flagged ratio list grows by one entry per pair, alongside ids and names, so the
          // lists stay aligned by position.
          this.ids.add(geom1Name);
          this.names.add(geom2Name);
        }
      }
    }
  }

  @Override
  public final String defaultDatasetName() {
    return "intersects";
  }

  private static Logger logger;
}
