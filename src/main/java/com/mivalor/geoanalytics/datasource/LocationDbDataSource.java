package com.mivalor.geoanalytics.datasource;

import java.util.Map;

import com.mivalor.geoanalytics.data.ServiceException;
import com.mivalor.geoanalytics.data.ServiceRegistry;
import com.mivalor.geoanalytics.location2.GeoNameLookup;
import org.apache.commons.lang.ArrayUtils;
import org.apache.log4j.Logger;
import org.locationtech.jts.geom.MultiPolygon;
import org.locationtech.jts.geom.Point;

/**
 * <p>
 * Reads locations from LocationDb and returns a Dataset.
 * </p>
 * <p>
 * Example of a interpreted sequence to create a dataset:
 * <pre>
 * {
 *   "_datasetName": "world",
 *
 *   "source": "LOCATIONSERVICE",
 *   "serviceName": "default",   // optional, as well
 *   "country": "CC",            // optional, two letter ISO code
 *   "geometry": "area",         // optional, area|point
 *   "type": "APCLI"             // optional
 * }
 * </pre>
 * </p>
 */
public final class LocationDbDataSource extends BaseDatasetReader {

	/** The geometry loader module. */
	private final GeoNameLookup locationService;

	/** The name this dataset will get. */
	private final String datasetName;

	/** Which kind of geometry (area or point) we want to read. */
	private String geometryType;

	/** Which level to read, APCLI by default. */
	private String serviceType;

	/** Which country to read; empty by default. */
	private String countryCode;

	/** The column to return as a key. */
	private String keyField;

	/** Whether to read the actual data or only the structure (i.e. metadata). */
	private final boolean schemaOnly;

	/** Logger for the timing output. */
	private static final Logger log = Logger.getLogger("com.mivalor.geoanalytics.datasource.LocationDbReader");

	/** Limit passed on to the location export. */
	private final int limit;

	/**
	 * The service is resolved even when only the schema is wanted, so a schema-only request also
	 * fails for an unknown serviceName.
	 */
	public LocationDbDataSource(final Map<String, Object> params, final ServiceRegistry serviceRegistry, final boolean schemaOnly, final int limit) throws ServiceException {
		super(params);

		final String serviceName = getParamOrDefault("serviceName", params, "default");
		// Case is normalised once here. create compares against the lowercase "area", and any
		// other geometry value means points.
		geometryType = getParamOrDefault("geometry", params, "area").toLowerCase();
		serviceType = getParamOrDefault("type", params, "APCLI").toUpperCase();
		countryCode = getParamOrDefault("country", params, "").toUpperCase();
		datasetName = (String) params.get("_datasetName");

		// the key field is the locationDb id unless set otherwise
		keyField = getParamOrDefault("keyField", params, "LocationDbId");

		locationService = serviceRegistry.getGeometryService(serviceName);

		if (locationService == null) {
			throw new ServiceException("Unknown geometry service '" + serviceName + "' in LOCATIONSERVICE dataset");
		}
		this.schemaOnly = schemaOnly;
		this.limit = limit;
	}

	@Override
	public Dataset create() {
		// This path builds only the column structure with empty default arrays and never calls the
		// location service.
		if (schemaOnly) {
			// names, types and defaultValues are matched by index, so all three arrays must keep
			// the same seven-column order.
			final String[] names = new String[]{
				datasetName + "_Name",
				datasetName + "_Geometry",
				"CountryIso2",
				datasetName + "_Adm1Code",
				datasetName + "_Adm2Code",
				"LocationDbType",
				"LocationDbId"};
			final ColumnType[] types = new ColumnType[]{
				ColumnType.STRING,
				("area".equals(geometryType)) ? ColumnType.POLYGON : ColumnType.POINT,
				ColumnType.STRING,
				ColumnType.STRING, ColumnType.STRING, ColumnType.STRING, ColumnType.STRING};
			// Each default is an empty array whose element type fits its column, e.g.
			// MultiPolygon[0] when the geometry column is a polygon.
			final Object[] defaultValues = new Object[]{
				ArrayUtils.EMPTY_STRING_ARRAY,
				(("area".equals(geometryType)) ? new MultiPolygon[0] : new Point[0]),
				ArrayUtils.EMPTY_STRING_ARRAY,
				ArrayUtils.EMPTY_STRING_ARRAY,
				ArrayUtils.EMPTY_STRING_ARRAY,
				ArrayUtils.EMPTY_STRING_ARRAY,
				ArrayUtils.EMPTY_STRING_ARRAY};

			final Dataset dataset = new Dataset(datasetName, names, types, keyField, defaultValues);
			dataset.setMetadata(params);

			return dataset;
		} else {
			// Only the export call is timed; building the snapshot is not part of the logged
			// milliseconds.
			final long startTime = System.currentTimeMillis();

			final TableBuilder store = new TableBuilder(keyField);
			final boolean writeAreaData = "area".equals(geometryType);

			locationService.exportLocations(serviceType, countryCode, store, datasetName, writeAreaData, limit);

			log.debug("[Timing],[Lookup],[],[" + (System.currentTimeMillis() - startTime) + "]");

			final Dataset dataset = store.buildSnapshot(datasetName);
			dataset.setMetadata(params);
			return dataset;
		}
	}
}
