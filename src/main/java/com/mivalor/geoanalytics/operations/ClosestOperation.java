/*
 * Finds up to closestCount cheapest destinations for each origin, within a maximum cost. Cost is
 * either straight-line geometry distance ('bird') or route length or duration taken from a route
 * service's distance matrix. With one dataset, that dataset is matched against itself and each
 * row's own match is skipped. The constructor validates datasets and parameters, then prepares
 * either transformed, indexed datasets or a RouteClient. execute() runs computeBirdDistances() or
 * the buildDistanceMatrixRequest/parseDistanceMatrix round trip; both append to the same parallel
 * result lists, which buildResult() turns into an association dataset.
 */
package com.mivalor.geoanalytics.operations;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.apache.log4j.Logger;
import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.Point;
import org.locationtech.jts.geom.TopologyException;
import org.locationtech.jts.operation.distance.DistanceOp;

import com.mivalor.geoanalytics.location.LookupResult;
import com.mivalor.geoanalytics.datasource.ColumnType;
import com.mivalor.geoanalytics.datasource.Dataset;
import com.mivalor.geoanalytics.datasource.DatasetException;
import com.mivalor.geoanalytics.datasource.SpatialIndex2;
import com.mivalor.geoanalytics.net.RouteClient;
import com.mivalor.geoanalytics.data.Authorizer;
import com.mivalor.geoanalytics.data.ReplyException;
import com.mivalor.geoanalytics.data.RequestContext;
import com.mivalor.geoanalytics.data.ServiceException;
import com.mivalor.geoanalytics.data.ServiceRegistry;
import com.mivalor.areafiltering.GeometryUtil;
import com.mivalor.xml.ElementBuilder;

import app.config.xml.ConfigException;
import app.config.xml.ConfigNode;
import app.config.xml.XmlConfig;

public final class ClosestOperation extends Operation
{
  private static final Logger LOG = Logger.getLogger("com.mivalor.geoanalytics.operations.ClosestOperation");
  /**
   * Parameter description when routing is offered: time and length units plus car, bike,
   * pedestrian, truck and bird types; birdDefinition below offers length units and bird only.
   */
  public static final String routeDefinition = Parameter.toOperationJson("Closest", null, new Parameter[] { new Parameter("dataset1", "dataset", "Dataset containing geometries to measure from"), new Parameter("dataset2", "dataset", "Dataset containing geometries to measure to").markOptional(), new Parameter("costUnit", "string", "Distance unit").setOptions(new String[][] { Unit.Seconds.getLabels(), Unit.Minutes.getLabels(), Unit.Hours.getLabels(), Unit.Meters.getLabels(), Unit.Kilometers.getLabels(), Unit.Yards.getLabels(), Unit.Miles.getLabels() }).setDefaultValue("Meters"), new Parameter("distance", "real", "Maximum distance (cost) between geometries"), new Parameter("distanceType", "string", "Distance type").setOptions(new String[][] { { "car", "Car" }, { "bike", "Bike" }, { "pedestrian", "Pedestrian" }, { "truck", "Truck" }, { "bird", "Bird" } }).setDefaultValue("bird"), new Parameter("closestCount", "int", "Closest count").setDefaultValue("1") });

  private Dataset origins = null;
  private Dataset destinations = null;

  /**
   * Parallel result lists: entry i of originIds, destinationIds, distances and, when routes are
   * returned, routeGeometries describe one result row.
   */
  private List<String> originIds = null;
  private List<String> destinationIds = null;
  private List routeGeometries = null;
  private List<Double> distances = null;

  private boolean twoDatasets;
  private boolean returnRoutes;
  /**
   * Cost limit in the base unit of GeometryUtils.toBaseUnit, compared with geometry distances on
   * the bird path and with route length or duration otherwise.
   */
  private double maxCost;
  private int closestCount;
  private Unit costUnit;
  private String distanceType;
  private String routeType;

  /**
   * Shared by every per-origin TreeSet so pollFirst() yields the cheapest remaining pair;
   * DistanceComparator never reports equality, so tied costs are all kept.
   */
  private final Comparator<DistancePair> distanceOrder = new DistanceComparator(this);

  private Authorizer authorizer;
  private RouteClient routeClient;
  private RequestContext serviceContext;

  public static final String birdDefinition = Parameter.toOperationJson("Closest", null, new Parameter[] { new Parameter("dataset1", "dataset", "Dataset containing geometries to measure from"), new Parameter("dataset2", "dataset", "Dataset containing geometries to measure to").markOptional(), new Parameter("costUnit", "string", "Distance unit").setOptions(new String[][] { Unit.Meters.getLabels(), Unit.Kilometers.getLabels(), Unit.Yards.getLabels(), Unit.Miles.getLabels() }).setDefaultValue("Meters"), new Parameter("distance", "real", "Maximum distance (cost) between geometries"), new Parameter("distanceType", "string", "Distance type").setOptions(new String[][] { { "bird", "Bird" } }).setDefaultValue("bird"), new Parameter("closestCount", "int", "Closest count").setDefaultValue("1") });

  public ClosestOperation(QueryContext context, ServiceRegistry registry, RequestContext serviceContext, Authorizer authorizer, int maxAge)
    throws DatasetException, ReplyException, QueryException
  {
    // One dataset means origins also serve as destinations; any other count than one or two is
    // rejected.
    switch (context.getDatasets().size())
    {
    case 1:
      this.twoDatasets = false;
      break;
    case 2:
      this.twoDatasets = true;
      break;
    default:
      throw new ReplyException("Operation requires either one or two datasets, got " + context.getDatasets().size() + ".");
    }

    this.authorizer = authorizer;
    this.serviceContext = serviceContext;
    String oName = context.getRequiredParameter("dataset1", "closest");

    this.origins = context.getDatasets().get(oName);
    if (this.origins == null) {
      throw new ReplyException("Missing datasource named " + oName);
    }
    if (this.twoDatasets) {
      String dName = context.getRequiredParameter("dataset2", "closest");
      this.destinations = context.getDatasets().get(dName);
      if (this.destinations == null) {
        throw new ReplyException("Missing datasource named " + dName);
      }

    }
    else
    {
      // On the route path no transform runs, so origins == destinations stays true and
      // buildDistanceMatrixRequest uses that identity to detect single-dataset mode.
      this.destinations = this.origins;
    }

    this.distanceType = context.getParameterOrDefault("distanceType", "bird").toLowerCase();

    // Only the bird path builds the spatial index, from the origins; transforming both datasets
    // also ends the aliasing of the single-dataset case.
    if (this.distanceType.equalsIgnoreCase("bird")) {
      SpatialIndex2 index = new SpatialIndex2(this.origins);

      this.origins = new TransformOperation(this.origins, index)
              .execute()
              .getDatasets()
              .get(0);
      this.destinations = new TransformOperation(this.destinations, index)
              .execute()
              .getDatasets()
              .get(0);
    } else {
      // Routing needs the registry's 'default' route service; without it construction fails.
      LookupResult service = registry.getRouteService("default");
      if (service == null) {
        throw new ReplyException("Could not find route service 'default'");
      }
      this.routeClient = new RouteClient(service, serviceContext);
    }

    // Routing sends centroids as coordinates, so both geometry columns must be points unless the
    // type is bird.
    boolean originsAreLocations = this.origins.getColumnType(this.origins.getGeometryIndex()) == ColumnType.POINT;
    boolean destinationsAreLocations = this.destinations.getColumnType(this.destinations.getGeometryIndex()) == ColumnType.POINT;

    if ((!originsAreLocations) || (!destinationsAreLocations)) {
      if (!this.distanceType.equalsIgnoreCase("bird")) {
        throw new QueryException("Geometries must be point when 'Distance Type' is not 'bird'.");
      }
    }

    String unit = context.getParameterOrDefault("costUnit", "Meters");

    try
    {
      // Unit.valueOf needs the exact constant name such as 'Meters'; any other text, including a
      // different letter case, becomes a QueryException.
      this.costUnit = Unit.valueOf(unit);
    }
    catch (Exception ex) {
      throw new QueryException("Invalid cost unit: " + unit);
    }

    // Time-based units request the fastest route, length units the shortest.
    this.routeType = (this.costUnit.timeBased ? "fastest" : "shortest");

    if ((this.distanceType.equalsIgnoreCase("bird")) && (this.costUnit.timeBased)) {
      throw new QueryException("Temporal cost unit is not allowed when distance type is 'bird'");
    }

    try
    {
      // Unlike Closer, the text is parsed with Double.parseDouble and converted to the base unit;
      // a negative value is replaced by the constant 20040000 rather than rejected, and zero is
      // kept.
      this.maxCost = GeometryUtils.toBaseUnit(Double.parseDouble(context.getRequiredParameter("distance", "closest operation")), this.costUnit);
      if (this.maxCost < 0.0D)
        this.maxCost = 20040000.0D;
    }
    catch (NumberFormatException ne)
    {
      throw new QueryException("The distance must be a number was '" + context.getRequiredParameter("distance", "closest operation") + "'.");
    }

    try
    {
      // Defaults to 1; zero or negative values also become 1, while non-integer text is rejected.
      this.closestCount = Integer.parseInt(context.getParameterOrDefault("closestCount", "1"));
      if (this.closestCount <= 0)
        this.closestCount = 1;
    }
    catch (NumberFormatException ne)
    {
      throw new QueryException("The number of closest entities must be a number, was '" + context.getParameterOrDefault("closestCount", "1") + "'.");
    }

    // With no selection routes are always requested; otherwise only when the selection names the
    // route column, e.g. datasets 'A' and 'B' give 'A_B_Route' and a single dataset 'A' gives
    // 'A_Other_A_Route', the names buildResult() uses.
    if (context.getSelection().isEmpty()) {
      this.returnRoutes = true;
    }
    else {
      String routeName = this.origins.getName() + (this.twoDatasets ? "_" : "_Other_") + this.destinations.getName() + "_Route";
      this.returnRoutes = context.getSelection().getColumnNames().contains(routeName);
    }
  }

  /**
   * Rounds half up to the given places, e.g. round(1234.5678, 2): factor 100, 123456.78 rounds to
   * 123457, divided back to 1234.57.
   */
  private static double round(double value, int places)
  {
    double factor = Math.pow(10.0D, places);
    return Math.round(value * factor) / factor;
  }

  private List findWithin(Geometry shape, double distance)
  {
    // The radius is rounded up to a whole number before widening the envelope, e.g. 12.3 becomes
    // 13; the query returns candidate row positions in destinations.
    long dist = (long)Math.ceil(distance);
    Envelope area = shape.getEnvelopeInternal();
    area.expandBy(dist);
    return this.destinations.query(area);
  }

  @Override
  public final OperationResult execute()
  {
    // Lists are recreated on each call, so repeated execute() calls do not accumulate rows.
    try {
      this.originIds = new ArrayList();
      this.destinationIds = new ArrayList();
      this.distances = new ArrayList();
      this.routeGeometries = new ArrayList();

      if (this.distanceType.equalsIgnoreCase("bird")) {
        computeBirdDistances();
      } else {
        ConfigNode request = buildDistanceMatrixRequest();
        // The request is sent under the name 'distancematrix'; a reply that cannot be read is
        // logged and turned into a ServiceException.
        XmlConfig reply = this.routeClient.sendRoute(request, "distancematrix");
        try {
          parseDistanceMatrix(reply);
        }
        catch (ConfigException ex) {
          LOG.error("Failed to parse distancematrix reply", ex);
          throw new ServiceException("Failed to parse distancematrix reply: " + ex.getMessage());
        }
      }

      return buildResult();
    }
    catch (Throwable thrown) {
      // Checked exceptions pass through although execute() does not declare them
      throw rethrowUnchecked(thrown);
    }
  }

  @Override
  public final OperationResult executeEmpty()
  {
    this.originIds = new ArrayList();
    this.destinationIds = new ArrayList();
    this.distances = new ArrayList();
    this.routeGeometries = new ArrayList();
    return buildResult();
  }

  private void computeBirdDistances()
  {
    int oSize = this.origins.getRowCount();
    for (int i = 0; i < oSize; i++) {
      String oName = this.origins.getIndexValues()[i];
      Geometry orig = this.origins.getGeometries()[i];
      // Start with a small search area and widen it until enough candidates are found
      // With one dataset the origin itself is among the candidates
      int wanted = this.twoDatasets ? this.closestCount : this.closestCount + 1;
      // Radii tried are maxCost/16, then /8, /4, /2 and maxCost itself, stopping at the first with
      // enough candidates; e.g. maxCost 1600 tries 100, 200, 400, 800, 1600. If none is enough,
      // indexes holds the full-radius result.
      List indexes = findWithin(orig, this.maxCost / 16.0D);
      if (indexes.size() < wanted) {
        for (int m = 8; m > 0; m /= 2) {
          indexes = findWithin(orig, this.maxCost / m);
          if (indexes.size() >= wanted)
            break;
        }

      }

      // Raw TreeSet ordered by distanceOrder, collecting every candidate within maxCost for this
      // origin.
      TreeSet costs = new TreeSet(this.distanceOrder);

      for (Integer idx : (List<Integer>) indexes) {
        // In single-dataset mode the row at the origin's own position is skipped, as it would
        // match itself at distance zero.
        if ((!this.twoDatasets) && (idx.intValue() == i)) continue;
        String dName = this.destinations.getIndexValues()[idx.intValue()];
        Geometry t = this.destinations.getGeometries()[idx.intValue()];
        double distance;
        try {
          // A TopologyException triggers one retry on GeometryUtil.makeValid versions of both
          // geometries; an exception in the retry is not caught here.
          distance = new DistanceOp(orig, t).distance();
        } catch (TopologyException e) {
          LOG.trace("Error when trying to find distance between " + oName + " and " + dName + ", retrying.");
          distance = new DistanceOp(GeometryUtil.makeValid(orig), GeometryUtil.makeValid(t)).distance();
        }
        // The comparison uses base units; conversion to costUnit happens only when rows are
        // emitted.
        if (distance <= this.maxCost) {
          costs.add(new DistancePair(oName, dName, distance));
        }
      }

      int added = 0;
      // added++ compares the old value, so at most closestCount pairs leave the set, cheapest
      // first, and fewer if fewer were in range.
      while ((!costs.isEmpty()) && (added++ < this.closestCount)) {
        DistancePair pair = (DistancePair)costs.pollFirst();
        this.originIds.add(pair.originId);
        this.destinationIds.add(pair.destinationId);
        // Distances are converted back to costUnit and rounded to its precision, e.g. precision 2
        // gives 1234.57.
        this.distances.add(Double.valueOf(round(GeometryUtils.fromBaseUnit(pair.cost, this.costUnit), this.costUnit.precision)));
      }
    }
  }

  private ConfigNode buildDistanceMatrixRequest()
  {
    ElementBuilder request = this.routeClient.createDistanceMatrixRequest(this.returnRoutes, this.routeType, this.closestCount, this.distanceType);

    // For time-based units the base-unit limit is multiplied by 35 to form the radius used only to
    // prefilter destinations; length limits are used unchanged.
    double maxCost = this.costUnit.timeBased ? this.maxCost * 35.0D : this.maxCost;
    ElementBuilder originsNode = request.child("Origins");
    for (int i = 0; i < this.origins.getRowCount(); i++) {
      String id = this.origins.getIndexValues()[i];
      Geometry geom = this.origins.getGeometries()[i];
      Point center = geom.getCentroid();
      // Coordinates are written latitude first, as the centroid's y then x.
      originsNode.child("Origin").attribute("origin", center.getY() + "," + center.getX()).attribute("originId", id);
    }

    int count = 0;
    ElementBuilder destinationsNode = request.child("Destinations");
    for (int j = 0; j < this.destinations.getRowCount(); j++) {
      String id = this.destinations.getIndexValues()[j];
      Geometry geom = this.destinations.getGeometries()[j];
      Point center = geom.getCentroid();

      // A destination is sent only when some origin lies near it; in single-dataset mode its own
      // row does not count.
      boolean includeRoute = hasDestinationWithin(center, this.origins, maxCost, this.origins == this.destinations);

      if (includeRoute) {
        count++;
        destinationsNode.child("Destination").attribute("destination", center.getY() + "," + center.getX()).attribute("destinationId", id);
      }

    }

    // Only a trace log records how many destinations the prefilter dropped.
    if (count < this.destinations.getRowCount()) {
      LOG.trace("Filtered away " + (this.destinations.getRowCount() - count) + "(" + this.destinations.getRowCount() + ") destinations too far away");
    }

    return request.getNode();
  }

  /**
   * Returns true when targets holds a geometry closer to pt than the radius; with sameDataset the
   * first match is ignored, since pt's own row is among the targets at distance zero, so a second
   * match is required.
   */
  private static boolean hasDestinationWithin(Point pt, Dataset targets, double distMeters, boolean sameDataset)
  {
    Geometry[] geoms = targets.getGeometries();
    // Meters converted to degrees of latitude and of longitude at the point's latitude
    double distanceLat = distMeters / 111319.4907932D;
    // Longitude degrees shrink with latitude, so the east-west half-width is divided by the
    // cosine; e.g. at latitude 60 the cosine is 0.5 and the width doubles.
    double distanceLng = distanceLat / Math.cos(pt.getY() * Math.PI / 180.0D);
    Envelope area = new Envelope(pt.getX() - distanceLng, pt.getX() + distanceLng, pt.getY() - distanceLat, pt.getY() + distanceLat);

    int count = 0;
    for (Integer index : (List<Integer>) targets.query(area)) {
      // Candidates from the envelope query are confirmed against distanceLng, the wider
      // half-width, measured in degrees.
      if (geoms[index.intValue()].distance(pt) < distanceLng) {
        if (count > 0) {
          return true;
        }
        if (!sameDataset)
          return true;
        count++;
      }
    }
    return false;
  }

  private void parseDistanceMatrix(ConfigNode reply)
    throws ServiceException
  {
    // Groups the reply's Route nodes into one list per originId attribute.
    HashMap costByOrigin = new HashMap();
    ConfigNode[] routes = reply.getChild("Routes").getChildrenNamed("Route");

    for (ConfigNode conf : routes) {
      if (costByOrigin.containsKey(conf.getString("originId"))) {
        ((ArrayList)costByOrigin.get(conf.getString("originId"))).add(conf);
      } else {
        costByOrigin.put(conf.getString("originId"), new ArrayList());
        ((ArrayList)costByOrigin.get(conf.getString("originId"))).add(conf);
      }
    }

    HashMap costsByOriginId = new HashMap();

    // Every origin gets a TreeSet even without routes, so such an origin simply adds no rows.
    for (String originId : this.origins.getIndexValues()) {
      costsByOriginId.put(originId, new TreeSet(this.distanceOrder));
      ArrayList routesAtOrigin = (ArrayList)costByOrigin.get(originId);
      if (routesAtOrigin != null) {
        for (ConfigNode conf : (ArrayList<ConfigNode>) routesAtOrigin) {
          if (conf == null)
            throw new ServiceException("Closest operation failed. No distances found.");
          try
          {
            // Routes with status NO_ROUTE_FOUND are skipped; in single-dataset mode so are routes
            // whose origin and destination ids match ignoring case.
            if (conf.getString("status").equalsIgnoreCase("NO_ROUTE_FOUND")) {
              continue;
            }
            String routeOriginId = conf.getString("originId");
            String destinationId = conf.getString("destinationId");
            if (!this.twoDatasets && routeOriginId.equalsIgnoreCase(destinationId)) {
              continue;
            }
            double cost;
            // Cost is duration for time-based units, otherwise the sum of the length,
            // distanceToDestination and distanceFromOrigin attributes, e.g. 1200 + 15 + 30 = 1245.
            if (this.costUnit.timeBased) {
              cost = Double.parseDouble(conf.getString("duration"));
            } else {
              cost = Double.parseDouble(conf.getString("length")) + Double.parseDouble(conf.getString("distanceToDestination")) + Double.parseDouble(conf.getString("distanceFromOrigin"));
            }

            // Only costs within maxCost are kept; the route geometry is parsed from LowResRoute
            // only when routes are returned.
            if (cost <= this.maxCost) {
              if (this.returnRoutes) {
                ((TreeSet)costsByOriginId.get(originId)).add(new DistancePair(routeOriginId, destinationId, cost, GeometryUtils.parseMultiLineString(conf.getChild("LowResRoute"))));
              } else {
                ((TreeSet)costsByOriginId.get(originId)).add(new DistancePair(routeOriginId, destinationId, cost)); }
            }
          }
          catch (ConfigException ce)
          {
            throw new ServiceException("Closest operation failed. Something went wrong when reading distance matrix reply. " + ce.getMessage());
          }
        }
      }
    }

    // Rows are emitted in HashMap key order, not dataset order; each origin adds its closestCount
    // cheapest pairs, and routeGeometries grows only when routes are returned.
    for (String originId : (Set<String>) costsByOriginId.keySet()) {
      int added = 0;
      while ((!((TreeSet)costsByOriginId.get(originId)).isEmpty()) && (added++ < this.closestCount)) {
        DistancePair pair = (DistancePair)((TreeSet)costsByOriginId.get(originId)).pollFirst();
        this.originIds.add(pair.originId);
        this.destinationIds.add(pair.destinationId);
        this.distances.add(Double.valueOf(round(GeometryUtils.fromBaseUnit(pair.cost, this.costUnit), this.costUnit.precision)));
        if (this.returnRoutes)
          this.routeGeometries.add(pair.route);
      }
    }
  }

  private OperationResult buildResult()
  {
    String sName = this.origins.getIndexColumnName();
    // In single-dataset mode destination names get an 'Other_' prefix, so the id columns can clash
    // only when two datasets share an index column name; then both are qualified with their
    // dataset names.
    String tName = this.twoDatasets ? this.destinations.getIndexColumnName() : "Other_" + this.destinations.getIndexColumnName();
    String origName = this.origins.getName();
    String destName = this.twoDatasets ? this.destinations.getName() : "Other_" + this.destinations.getName();

    if (sName.equals(tName)) {
      sName = origName + "." + sName;
      tName = destName + "." + tName;
    }

    // Relation ids are the row numbers as strings, '0', '1' and so on, matching the STRING type of
    // the key column.
    ArrayList ids = new ArrayList();
    for (int i = 0; i < this.originIds.size(); i++) {
      ids.add(i + "");
    }

    Object[] colValues;
    String[] colNames;
    ColumnType[] colTypes;
    // The route column exists only on the route path with routes requested; the bird path never
    // fills routeGeometries.
    if ((this.returnRoutes) && (!this.distanceType.equalsIgnoreCase("bird"))) {
      colValues = new Object[] { ids, this.originIds, this.destinationIds, this.distances, this.routeGeometries };
      colNames = new String[] { origName + "_" + destName + "_RelationId", sName, tName, origName + "_" + destName + "_Distance", origName + "_" + destName + "_Route" };

      colTypes = new ColumnType[] { ColumnType.STRING, ColumnType.STRING, ColumnType.STRING, ColumnType.NUMBER, ColumnType.LINE };
    }
    else
    {
      colValues = new Object[] { ids, this.originIds, this.destinationIds, this.distances };
      colNames = new String[] { origName + "_" + destName + "_RelationId", sName, tName, origName + "_" + destName + "_Distance" };

      colTypes = new ColumnType[] { ColumnType.STRING, ColumnType.STRING, ColumnType.STRING, ColumnType.NUMBER };
    }

    Dataset results = new Dataset("ClosestAssociations", colNames, colTypes, origName + "_" + destName + "_RelationId", colValues);

    return new OperationResult(results);
  }

  /**
   * The cast to T is unchecked and erased, so the original throwable, checked or not, is thrown
   * unchanged; the RuntimeException return type only lets callers write 'throw' and is never
   * produced.
   */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T
  {
    throw (T) thrown;
  }
}
