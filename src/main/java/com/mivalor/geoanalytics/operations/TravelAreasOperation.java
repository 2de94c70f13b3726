/*
 * Builds a travel-area route request for each origin point in a dataset and turns the TravelArea
 * reply nodes into a six-column table. The cost for each origin comes from a per-row field or from
 * one literal value, and is multiplied by the chosen unit's factor before sending. The reply cost
 * is then divided back by that factor. Time-based units request the "fastest" route type and
 * distance units request "shortest".
 */
package com.mivalor.geoanalytics.operations;

import org.locationtech.jts.geom.MultiPolygon;
import org.locationtech.jts.geom.Point;

import app.config.xml.ConfigNode;
import com.mivalor.geoanalytics.data.Authorizer;
import com.mivalor.geoanalytics.data.ReplyException;
import com.mivalor.geoanalytics.data.RequestContext;
import com.mivalor.geoanalytics.data.ServiceRegistry;
import com.mivalor.geoanalytics.datasource.ColumnType;
import com.mivalor.geoanalytics.datasource.Dataset;
import com.mivalor.xml.ElementBuilder;

public final class TravelAreasOperation extends RouteLookupOperation {
	
	public static final String descriptor;
	
	// Input parameters
	private final Double costValue;
	private final String costField;

	/**
	 * The same factor scales costs outward in buildRequest and back in parseReply, so a round trip
	 * keeps the caller's unit.
	 */
	private final Unit costUnit;
	private final String routeType;

	static {
		Parameter[] parameters = new Parameter[] {
			new Parameter("dataset", "dataset","Origins"),
			new Parameter("costValue", "string", "Cost Value").markOptional(),
			new Parameter("costField", "string", "Cost Field").markOptional(),
			new Parameter("costUnit", "string", "Cost Unit").setOptions(
					Unit.Seconds.getLabels(), 
					Unit.Minutes.getLabels(), 
					Unit.Hours.getLabels(), 
					Unit.Meters.getLabels(), 
					Unit.Kilometers.getLabels(), 
					Unit.Yards.getLabels(), 
					Unit.Miles.getLabels()).
					setDefaultValue("Seconds"),
			
			TRANSPORTATION_PARAMETER
		};
		
		descriptor = Parameter.toOperationJson("TravelAreas", null, parameters);		
	}

	/**
	 * Column types for createTable in the order index, area, origin, cost, unit, status; the area
	 * column holds MultiPolygon values.
	 */
	private static ColumnType[] inputTypes = new ColumnType[] {ColumnType.STRING, ColumnType.POLYGON,
		ColumnType.STRING, ColumnType.STRING,
		ColumnType.STRING, ColumnType.STRING};
	
	/**
	 * One empty array per column, in the same order as inputTypes, so an empty result keeps the
	 * schema.
	 */
	private static final Object[] emptyValues = new Object[] {new String[0], new MultiPolygon[0], 
		new String[0], new String[0],
		new String[0], new String[0]};
	
	public TravelAreasOperation(QueryContext context, RequestContext request, ServiceRegistry registry, Authorizer authorizer, int limit) throws ReplyException {
		super("travelAreas", "travelAreas", context, request, 
				"default", 
				registry, authorizer, limit);		

		String unit = context.getRequiredParameter("costUnit", "travelAreas");
		
		// Handle cost unit
		try {
			// valueOf needs the exact enum constant name, so "Minutes" is accepted but "minutes"
			// is rejected with a ReplyException.
			costUnit = Unit.valueOf(unit);
		} catch(Exception e) {
			throw new ReplyException("Invalid cost unit: " + unit);
		}
		
		routeType = costUnit.timeBased ? "fastest" : "shortest";

		String field = context.getParameterOrDefault("costField", "");
		// An empty string counts as absent, so the checks below only need to test for null.
		if(field.isEmpty()) {
			costField = null;
		} else {
			costField = field;
		}
		
		String value = context.getParameterOrDefault("costValue", "");
		if(value.isEmpty()) {
			costValue = null;
		} else {
			try {
				costValue = Double.parseDouble(value);
			} catch(NumberFormatException e) {
				throw new ReplyException("Cost value is not a valid number: " + value);
			}
		}
		
		// At least one cost source is required; when both are given, buildRequest uses the field.
		if(costField == null && costValue == null) {
			throw new ReplyException("Both cost value and cost field are null");
		}
	}

	@Override
	protected final ConfigNode buildRequest() {

		// Build request root element
		ElementBuilder builder = routeClient.createRouteRequest("TravelAreasRequest", "M", routeType, transportation);

		Point[] origins = dataset.getPointColumn(dataset.getGeometryIndex());
		String[] ids = dataset.getIndexValues();
		// Read once before the loop; null means that every origin uses costValue.
		String[] costStringValues = costField == null ? null : dataset.getStringColumn(costField);
		
		for(int i = 0; i < origins.length; i++) {
			// A cost field takes precedence; missing field values count as zero
			double cost = costStringValues == null ? costValue.doubleValue()
					: costStringValues[i] == null ? 0.0 : Double.parseDouble(costStringValues[i]);
			// With a factor of 60, a cost of 15 is sent as 900.0.
			double costValue = costUnit.factor * cost;

			ElementBuilder b2 = builder.child("TravelAreaRequest");
			b2.attribute("originId", ids[i]);
			// Written as Y, then X.
			b2.attribute("origin", origins[i].getY()+","+origins[i].getX());
			b2.attribute("cost", String.valueOf(costValue));
		}
		
		return builder.getNode();
	}

	private OperationResult createTable(Object[] values) {
		String indexName = dataset.getIndexColumnName();
		String name = dataset.getName();
		// This local shadows the dataset field, which is why the index and dataset names are read
		// from the field first.
		Dataset dataset = new Dataset(
				"TravelAreas", 
				new String[] {indexName, name+"_TravelArea", name+"_Origin", name+"_Cost", name+"_CostUnit", name+"_Status"}, 
				inputTypes, indexName, values);
		return new OperationResult(dataset);
	}
	
	@Override
	protected final OperationResult parseReply(ConfigNode root) {
		// Find the TravelArea list
		ConfigNode[] travels = root.getChild("TravelAreas").getChildrenNamed("TravelArea");

		Object[] values = new Object[6];
		
		String[] ids  = new String[travels.length];
		MultiPolygon[] polys = new MultiPolygon[travels.length];
		String[] origins = new String[travels.length];
		String[] costs = new String[travels.length];
		String[] costUnits = new String[travels.length];
		String[] status = new String[travels.length];
		
		for(int i = 0; i < travels.length; i++) {		
			ConfigNode travel = travels[i];
			
			ids[i] = travel.getString("id");
			polys[i] = GeometryUtils.parseMultiPolygon(travel.getChild("Border"));
			
			String origin = travel.getString("origin");
			// Swaps the two space-separated parts, so "10.5 59.9" becomes "[59.9,10.5]"; an origin
			// without a space makes sa[1] throw.
			String[] sa = origin.split(" ");
			origin = '['+sa[1]+','+sa[0]+']';
			origins[i] = origin;
			
			// Rounded to a whole number after dividing, so with a factor of 60 a reply cost of 900
			// gives "15".
			costs[i] = String.valueOf(Math.round(Double.parseDouble(travel.getString("cost")) / costUnit.factor));
			costUnits[i] = costUnit.toString();
			status[i] = getStatus(travel);
		}
		
		values[0] = ids;
		values[1] = polys;
		values[2] = origins;
		values[3] = costs;
		values[4] = costUnits;
		values[5] = status;
		
		return createTable(values);
	}

	@Override
	public final OperationResult executeEmpty() {
		return createTable(emptyValues);
	}
}
