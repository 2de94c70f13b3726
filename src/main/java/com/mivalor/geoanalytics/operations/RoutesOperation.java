/*
 * Turns a dataset of origin points and a destination field into one batched route request, then
 * turns the route service's reply into a five-column result dataset. The constructor reads the
 * criteria, destination field, destination type and location suffix from the query context.
 * buildRequest asks resolveDestinations for one "lat,lon" style string per row, then adds a
 * RouteRequest for each row that has one, using the row's index value as routeId. parseReply
 * matches reply Route nodes back to rows by that same index value. The static column types are
 * shared by parseReply and executeEmpty through buildResult.
 */
package com.mivalor.geoanalytics.operations;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.LineString;
import org.locationtech.jts.geom.MultiLineString;
import org.locationtech.jts.geom.Point;

import app.config.xml.ConfigNode;
import com.mivalor.geoanalytics.data.Authorizer;
import com.mivalor.geoanalytics.data.ReplyException;
import com.mivalor.geoanalytics.data.RequestContext;
import com.mivalor.geoanalytics.data.ServiceRegistry;
import com.mivalor.geoanalytics.datasource.ColumnType;
import com.mivalor.geoanalytics.datasource.Dataset;
import com.mivalor.geoanalytics.datasource.DatasetException;
import com.mivalor.geoanalytics.datasource.NameLookup;
import com.mivalor.xml.ElementBuilder;

import lombok.SneakyThrows;

public final class RoutesOperation extends RouteLookupOperation {
    /**
     * The destType option values are the enum constant names, so the "Point" default passes
     * DestinationType.valueOf in the constructor.
     */
    public static final String definition = Parameter.toOperationJson("Routes", null, new Parameter("dataset", "dataset", "End points"), new Parameter("criteria", "string", "Criteria").setOptions(new String[] { "fastest", "Fastest" }, new String[] { "shortest", "Shortest" }).setDefaultValue("fastest"), RouteLookupOperation.TRANSPORTATION_PARAMETER, new Parameter("dest", "string", "Destination Field"), new Parameter("destType", "string", "Destination Geometry Type").setOptions(new String[] { String.valueOf(DestinationType.Point), "Point" }, new String[] { String.valueOf(DestinationType.NamedPoint), "Location Named Point" }, new String[] { String.valueOf(DestinationType.LatLon), "Latitude and Longitude Point" }).setDefaultValue("Point"), new Parameter("suffix", "string", "Destination Location ID Suffix").markOptional());
    private final String criteria;
    private final String destination;
    private final DestinationType destinationType;
    private final String destinationSuffix;
    private final RequestContext requestContext;
    private final ServiceRegistry registry;
    private final Authorizer authorizer;
    private final GeometryFactory geometryFactory;
    /**
     * Order must match the column names in buildResult and the array order built in parseReply:
     * id, distance, duration, status, path.
     */
    private static ColumnType[] columnTypes;
    private static final Object[] emptyResults;
    
    @SneakyThrows
    public RoutesOperation(final QueryContext context, final RequestContext requestContext, final ServiceRegistry registry, final Authorizer authorizer, final int limit) {
        super("routes", "routes", context, requestContext, "default", registry, authorizer, limit);
        this.geometryFactory = new GeometryFactory();
        this.requestContext = requestContext;
        this.registry = registry;
        this.authorizer = authorizer;
        // The criteria defaults to "fastest" and the suffix to an empty string; dest and destType
        // must be present.
        this.criteria = context.getParameterOrDefault("criteria", "fastest");
        this.destinationSuffix = context.getParameterOrDefault("suffix", "");
        this.destination = context.getRequiredParameter("dest", "routes");
        final String destinationType = context.getRequiredParameter("destType", "routes");
        // valueOf is case sensitive, so "point" or any name other than Point, NamedPoint or LatLon
        // becomes a ReplyException naming the bad value.
        try {
            this.destinationType = DestinationType.valueOf(destinationType);
        }
        catch (Exception e) {
            throw new ReplyException("Invalid destination geometry type: " + destinationType);
        }
    }
    
    @Override
    protected final ConfigNode buildRequest() {
        final ElementBuilder request = this.routeClient.createRouteRequest("RoutesRequest", "M", this.criteria, this.transportation);
        final Point[] points = this.dataset.getPointColumn(this.dataset.getGeometryIndex());
        final String[] destinations = this.resolveDestinations();
        final String[] routeIds = this.dataset.getIndexValues();
        for (int i = 0; i < points.length; ++i) {
            // A row with a null destination, such as a name the lookup did not return, is left out
            // of the request; parseReply later marks it as failed.
            if (destinations[i] != null) {
                final ElementBuilder routeRequest = request.child("RouteRequest");
                routeRequest.attribute("routeId", routeIds[i]);
                // The origin is written as y then x, the same order that every destination branch
                // produces.
                routeRequest.attribute("origin", points[i].getY() + "," + points[i].getX());
                routeRequest.attribute("destination", destinations[i]);
            }
        }
        return request.getNode();
    }
    
    @SneakyThrows
    private String[] resolveDestinations() {
        // One slot per dataset row, indexed like the point and index-value arrays read in
        // buildRequest.
        final String[] routeDestinations = new String[this.dataset.getRowCount()];
        switch (this.destinationType) {
            case LatLon: {
                boolean singleColumn;
                // A comma in the field setting means two columns, named latitude first and
                // longitude second; otherwise one column holds bracketed "x,y" text.
                if (this.destination.contains(",")) {
                    singleColumn = false;
                }
                else {
                    singleColumn = true;
                }
                if (singleColumn) {
                    final String[] data = this.dataset.getStringColumn(this.destination);
                    for (int i = 0; i < this.dataset.getRowCount(); ++i) {
                        // The brackets are stripped and the two parts swapped, so "[-1.5,52.3]"
                        // becomes "52.3,-1.5".
                        final String[] vals = data[i].replaceAll("^\\[|\\]$", "").split(",");
                        routeDestinations[i] = vals[1] + "," + vals[0];
                    }
                    break;
                }
                // The two columns are joined in the order given, with no swap, so names[0] must
                // hold latitude.
                final String[] names = this.destination.split(",");
                final String[] destLat = this.dataset.getStringColumn(names[0]);
                final String[] destLon = this.dataset.getStringColumn(names[1]);
                for (int j = 0; j < this.dataset.getRowCount(); ++j) {
                    if (destLat[j] != null && destLon[j] != null) {
                        routeDestinations[j] = destLat[j] + "," + destLon[j];
                    }
                    else {
                        // A null in either column stops the whole resolution, and the exception
                        // names the failing row.
                        throw new QueryException("Bad latitude or longitude at row " + j + ": " + destLat[j] + "," + destLon[j]);
                    }
                }
                break;
            }
            case Point: {
                try {
                    final Point[] points = this.dataset.getPointColumn(this.destination);
                    for (int k = 0; k < this.dataset.getRowCount(); ++k) {
                        routeDestinations[k] = points[k].getY() + "," + points[k].getX();
                    }
                }
                catch (DatasetException e) {
                    // Not a point column: parse "[x,y]" strings instead
                    final String[] data = this.dataset.getStringColumn(this.destination);
                    for (int i = 0; i < data.length; ++i) {
                        try {
                            // Drops the first and last characters whatever they are, then trims
                            // and swaps the parts, so "[10.5, 59.9]" becomes "59.9,10.5"; a null
                            // cell or fewer than two parts is reported as bad input at that row.
                            final String[] vals = data[i].substring(1, data[i].length() - 1).split(",");
                            routeDestinations[i] = vals[1].trim() + "," + vals[0].trim();
                        }
                        catch (Exception ec) {
                            throw new QueryException("Bad input data at row " + i + ": " + data[i]);
                        }
                    }
                }
                break;
            }
            case NamedPoint: {
                final String[] destinationNames = this.dataset.getStringColumn(this.destination);
                // Looks up each destination name through the "default" geometry service, applying
                // the configured suffix.
                final NameLookup lookup = new NameLookup("", "", this.destinationSuffix, "pointDataSet", "point", "names", "destinations", this.registry.getGeometryService("default"));
                lookup.setNames(Arrays.asList(destinationNames));
                // Maps each name the lookup returned to its point as "y,x"; if a name comes back
                // twice, the later point wins.
                final Map<String, String> pointMap = new HashMap<String, String>();
                final String reply = lookup.execute(lookup.buildRequest());
                final String[] names = lookup.getNames();
                final Point[] points2 = lookup.getPoints(reply);
                for (int l = 0; l < lookup.getRowCount(); ++l) {
                    pointMap.put(names[l], points2[l].getY() + "," + points2[l].getX());
                }
                for (int j = 0; j < this.dataset.getRowCount(); ++j) {
                    // Names the lookup did not resolve give null here, so buildRequest skips those
                    // rows.
                    routeDestinations[j] = pointMap.get(destinationNames[j]);
                }
                break;
            }
        }
        return routeDestinations;
    }
    
    /**
     * Column names are derived from the dataset, so dataset "Stores" with index "Id" gives Id,
     * Stores_Distance, Stores_Duration, Stores_Status and Stores_PathLowRes.
     */
    private OperationResult buildResult(final Object[] results) {
        final String idName = this.dataset.getIndexColumnName();
        final String dsName = this.dataset.getName();
        return new OperationResult(new Dataset("Routes", new String[] { idName, dsName + "_Distance", dsName + "_Duration", dsName + "_Status", dsName + "_PathLowRes" }, RoutesOperation.columnTypes, idName, results));
    }
    
    @Override
    protected final OperationResult parseReply(final ConfigNode response) {
        // Indexes reply routes by routeId; if the same id appears twice, the later node replaces
        // the earlier one.
        final Map<String, ConfigNode> routeNodes = new HashMap<String, ConfigNode>();
        for (final ConfigNode node : response.getChild("Routes").getChildrenNamed("Route")) {
            routeNodes.put(node.getString("routeId"), node);
        }
        final int setSize = this.dataset.getRowCount();
        final String[] routeIds = new String[setSize];
        final double[] lengths = new double[setSize];
        final double[] durations = new double[setSize];
        final String[] statuses = new String[setSize];
        final MultiLineString[] paths = new MultiLineString[setSize];
        final String[] originalIds = this.dataset.getIndexValues();
        // The loop runs over dataset rows, not reply nodes, so the result keeps one row per input
        // row in input order.
        for (int i = 0; i < setSize; ++i) {
            final ConfigNode node2 = routeNodes.get(originalIds[i]);
            if (node2 != null) {
                routeIds[i] = node2.getString("routeId");
                // A missing length or duration attribute reads as 0.0.
                lengths[i] = node2.getDouble("length", 0.0);
                durations[i] = node2.getDouble("duration", 0.0);
                statuses[i] = this.getStatus(node2);
                paths[i] = GeometryUtils.parseMultiLineString(node2.getChild("LowResRoute"));
            }
            else {
                // An unmatched row keeps its own id, zero distance and duration, a fixed failure
                // status and an empty path, so every row still has a value in every column.
                routeIds[i] = originalIds[i];
                lengths[i] = 0.0;
                durations[i] = 0.0;
                statuses[i] = "failed: Could not find destination.";
                paths[i] = this.geometryFactory.createMultiLineString((LineString[])null);
            }
        }
        return this.buildResult(new Object[] { routeIds, lengths, durations, statuses, paths });
    }
    
    @Override
    public final OperationResult executeEmpty() {
        // The shared zero-length arrays give the same five columns with no rows.
        return this.buildResult(RoutesOperation.emptyResults);
    }
    
    static {
        RoutesOperation.columnTypes = new ColumnType[] { ColumnType.STRING, ColumnType.NUMBER, ColumnType.NUMBER, ColumnType.STRING, ColumnType.LINE };
        emptyResults = new Object[] { new String[0], new double[0], new double[0], new String[0], new MultiLineString[0] };
    }
}
