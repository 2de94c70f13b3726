/*
 * Looks up a geocoded point and address parts for each row of an address table, using a geocoding
 * service chosen by name from the registry. The constructor reads each address part either as a
 * column name or as a quoted literal repeated for every row, and hands these to the query writer
 * as metadata. execute then passes the row ids, match threshold and output buffers to the writer,
 * and buildTable wraps those buffers in a fixed ten-column result dataset. The constructor must
 * therefore finish before execute runs, and buildTable reads the buffers that the writer was
 * given.
 */
package com.mivalor.geoanalytics.operations;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

import com.mivalor.geoanalytics.data.ReplyException;
import com.mivalor.geoanalytics.data.RequestContext;
import com.mivalor.geoanalytics.data.ServiceException;
import com.mivalor.geoanalytics.data.ServiceRegistry;
import com.mivalor.geoanalytics.datasource.ColumnType;
import com.mivalor.geoanalytics.datasource.Dataset;
import com.mivalor.geoanalytics.geocoding.ResultWriter;
import com.mivalor.geoanalytics.location.AnalyticsLookup;

public final class AddressPointLookupOperation extends BufferedOperation {

	private static final Logger logger = Logger.getLogger("com.mivalor.geoanalytics.operations.AddressPointLookupOperation");
	
	/**
	 * Operation descriptor JSON built in the static block; the parameter order passed to
	 * toOperationJson is the order it lists them in.
	 */
	public final static String DESCRIPTOR;
	
	private final Dataset dataset;
	private final String[] ids;
	private final double matchThreshold;
	private final String service;
	
	private ArrayList results;
	private ResultWriter geoCoder;	
	private boolean hasAdm1Code = false;
	
	static {
		Parameter dataset = new Parameter("dataset", "dataset", "Address Table");
		Parameter country = new Parameter("country", "string", "Country").markOptional();
		Parameter houseNumberField = new Parameter("houseNumberField", "string", "House Number").markOptional();
		Parameter streetField = new Parameter("streetField", "string", "Street").markOptional();
		Parameter cityField = new Parameter("cityField", "string", "City").markOptional();
		Parameter postalCodeField = new Parameter("postalCodeField", "string", "Postal Code").markOptional();
		Parameter stateField = new Parameter("stateField", "string", "State").markOptional();
		// This default must agree with the "0.9" fallback that the public constructor passes for
		// matchThreshold.
		Parameter matchThreshold = new Parameter("matchThreshold", "number", "Match Threshold").setDefaultValue("0.9");
		Parameter service = new Parameter("service", "string", "Service to use for lookup").setDefaultValue("default"); 
		Parameter language = new Parameter("language", "string", "Preferred language").markOptional(); 	
		Parameter searchTextField = new Parameter("searchTextField", "string", "Search Text").markOptional(); 	
		
		DESCRIPTOR = Parameter.toOperationJson("AddressPointLookup", null, 
				dataset, searchTextField, country, stateField, cityField, postalCodeField, streetField, 
				houseNumberField, matchThreshold, language, service);
	}
	
	public AddressPointLookupOperation(QueryContext context, RequestContext request, ServiceRegistry registry) throws ServiceException {
		this(
			context.getDatasets().get(context.getRequiredParameter("dataset", "AddressPointLookup")), 
			context.getParameterOrDefault("searchTextField", null), 
			context.getParameterOrDefault("country", null), context.getParameterOrDefault("stateField", null), 
			context.getParameterOrDefault("cityField", null), context.getParameterOrDefault("postalCodeField", null), 
			context.getParameterOrDefault("streetField", null), context.getParameterOrDefault("houseNumberField", null),
			context.getParameterOrDefault("matchThreshold", "0.9"), context.getParameterOrDefault("service", "default"),
			context.getParameterOrDefault("language", ""), 
			request, registry, null);
		
		// See if Adm1Code has been requested
		List<String> columns = context.getSelection().getColumnNames();
		// Depends on the dataset field, which is assigned only inside the delegated constructor,
		// so this lookup must follow this(...); with a dataset named Shops it checks for
		// "Shops_Adm1Code".
		String adm1Column = dataset.getName() + "_Adm1Code"; 
		hasAdm1Code = columns.contains(adm1Column);
	}
	
	private AddressPointLookupOperation(Dataset dataset, String searchTextField, 
			String country, String stateField, String cityField, String postalCodeField, 
			String streetField, String houseNumberField,
			String matchThreshold, String service, String language, 
			RequestContext request, ServiceRegistry registry, ResultWriter client) throws ServiceException {
		
		this.dataset = dataset;
		
		try {
			// A value such as "0.85" parses to 0.85, while a non-numeric value like "high" becomes
			// a ServiceException.
			this.matchThreshold = Double.parseDouble(matchThreshold);
		} catch(NumberFormatException e) {
			throw new ServiceException("Parameter matchThreshold must be a number in PointToAddressLookup operation.");
		}
		
		this.service = service;
		
		// One entry per row; its length sets the capacity of every buffer and the length of each
		// literal array built by splitParameter.
		ids = dataset.getIndexValues();
		
		int capacity = ids.length;
		
		names = new ArrayList(capacity);
		types = new ArrayList(capacity); 	
		values = new ArrayList(capacity);
		keys = new ArrayList(capacity);
		labels = new ArrayList(capacity);
		rows = new ArrayList(capacity);
		flags = new ArrayList(capacity);
		indices = new ArrayList(capacity);
		extras = new ArrayList(capacity);	
		results = new ArrayList(capacity);
		
		ResultWriter geoCoder = null;
		if(registry != null) {
			AnalyticsLookup lookup = registry.getGeocodeService(service);
			if(lookup == null) {
				// An unknown service name fails construction here, before any metadata is written.
				throw new ReplyException("Could not find geo code schema '" + service + "'");
			}
			geoCoder = lookup.createQuery(request);
		}
		
		this.geoCoder = geoCoder;
		
		// Get the optional field names
		String[] searchTexts = splitParameter(dataset, searchTextField, capacity);
		String[] countries = splitParameter(dataset, country, capacity);
		String[] states = splitParameter(dataset, stateField, capacity);
		String[] cities = splitParameter(dataset, cityField, capacity);
		String[] postals = splitParameter(dataset, postalCodeField, capacity);
		String[] streets = splitParameter(dataset, streetField, capacity);
		String[] houseNumbers = splitParameter(dataset, houseNumberField, capacity);
		// Stays null unless country is a quoted literal, so a per-row country column never
		// supplies a default.
		String defaultCountry = null;
		
		if(country != null) {
			String c = country.trim();
			// The length check rejects a lone quote character; a value of two quotes gives an
			// empty default country.
			if(!c.isEmpty() && c.startsWith("\"") && c.length() > 1 ){
				if(c.endsWith("\"")) {
					defaultCountry = c.substring(1, c.length()-1);
				}
			}
		}
        
		// Write the request
		geoCoder.writeMetadata(capacity, searchTexts, countries, states, cities, postals, streets, houseNumbers, defaultCountry);
	}

	/**
	 * Returns null for a null or blank parameter. A trimmed value wrapped in double quotes becomes
	 * a literal copied into every slot, so "Main St" with capacity 3 gives three "Main St"
	 * entries. Anything else, including text with only an opening quote, is read as a column name,
	 * so " City " reads the column City.
	 */
	private static String[] splitParameter(Dataset dataset, String parameter, int capacity) {
		// See if we received the name of the field in the table, or,
		// a literal value
		if(parameter == null) return null;
		
		String p = parameter.trim();
		if(p.isEmpty()) return null;
		
		if(p.startsWith("\"") && p.length() > 1 ){
			if(p.endsWith("\"")) {
				String[] arr = new String[capacity];
				p = p.substring(1, p.length()-1);
				for(int i = 0; i < arr.length; i++) {
					arr[i] = p;
				}
				return arr;
			}
		} 
	
		 return dataset.getStringColumn(p);
	}
	
	/**
	 * The writer receives the very lists that buildTable reads, so this call has to come before
	 * buildTable for the result to contain rows.
	 */
	@Override
	public final OperationResult execute() {

		// Write values from the table into the geocoder
        geoCoder.writeNumericTable(this.ids, matchThreshold, 
        		this.service, this.extras, this.names, this.types, this.results, 
        		this.values, this.keys, this.labels, this.rows, this.flags, this.indices);

        return buildTable();
	}

	@Override
	public final OperationResult executeEmpty() {
		// Uses the buffers as created in the constructor, so the result keeps the full column
		// layout with no rows.
		return buildTable();
	}

	private OperationResult buildTable() {
		
		// Setup name and column types 
		String indexColumn = dataset.getIndexColumnName();
		// Ten names whose positions must match the types array below; for a dataset named Shops
		// the fifth column is Shops_Adm1Code or Shops_Adm1, depending on hasAdm1Code.
		String[] names = new String[] { 
				indexColumn,
				dataset.getName()+"_Address", dataset.getName()+"_Geometry",
				"CountryIso2", dataset.getName()+(hasAdm1Code?"_Adm1Code":"_Adm1"), dataset.getName()+"_City", 
				dataset.getName()+"_PostalCode", dataset.getName()+"_Street", dataset.getName()+"_HouseNumber", 
				dataset.getName()+"_Match"					
		};
		// Only the geometry column is a POINT and only the match column is a NUMBER.
		ColumnType[] types = new ColumnType[] {
				ColumnType.STRING, ColumnType.STRING, ColumnType.POINT,
				ColumnType.STRING, ColumnType.STRING, ColumnType.STRING,
				ColumnType.STRING, ColumnType.STRING, ColumnType.STRING,
				ColumnType.NUMBER
		};

		Dataset d = new Dataset("AddressPointLookupResult", names, types, indexColumn, this.results, this.names, this.types, this.values, this.rows, this.labels, this.keys, this.flags, this.indices, this.extras);

		// The check avoids building the string for the whole table when trace logging is off.
		if(logger.isTraceEnabled()) { 			
			logger.trace("Table:\n" + d);
		}
		
		ArrayList<Dataset> ds = new ArrayList<>();
		ds.add(d);		
		return new OperationResult(ds);		
	}	
}
