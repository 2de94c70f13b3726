/*
 * Reverse geocodes a dataset of points into address rows. The constructor pulls the point column
 * and index values from the input dataset and resolves a geocoding service by name. execute hands
 * the points to that service's ResultWriter together with the per-column lists to fill, and
 * buildResult wraps those lists into one ten-column result dataset. executeEmpty skips the lookup
 * and returns the same columns with no rows.
 */
package com.mivalor.geoanalytics.operations;

import com.mivalor.geoanalytics.data.RequestContext;
import com.mivalor.geoanalytics.data.ServiceRegistry;
import com.mivalor.geoanalytics.datasource.ColumnType;
import com.mivalor.geoanalytics.datasource.Dataset;
import com.mivalor.geoanalytics.datasource.DatasetException;
import com.mivalor.geoanalytics.geocoding.ResultWriter;
import com.mivalor.geoanalytics.location.AnalyticsLookup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;

public final class PointToAddressLookupOperation extends BufferedOperation {
    private static final Logger log = Logger.getLogger("com.mivalor.geoanalytics.operations.PointToAddressLookupOperation");
    /**
     * Declares the operation name and its parameters: a required point dataset, an optional
     * language and a service name defaulting to 'default'.
     */
    public static final String DESCRIPTOR = Parameter.toOperationJson("PointToAddressLookup", null, new Parameter[]{new Parameter("dataset", "dataset", "Point table"), (new Parameter("language", "string", "Preferred language")).markOptional(), (new Parameter("service", "string", "Service to use for lookup")).setDefaultValue("default")});
    private final String language;
    private Dataset dataset;
    private List points;
    private String[] ids;
    private ArrayList resultNames;
    private ResultWriter geoCoder;
    private ArrayList distances;
    private boolean useAdm1Code = false;

    public PointToAddressLookupOperation(QueryContext queryContext, RequestContext requestContext, ServiceRegistry serviceRegistry) throws DatasetException, QueryException {
        this(queryContext.getDatasets().get(queryContext.getRequiredParameter("dataset", "PointToAddressLookup")), queryContext.getParameterOrDefault("language", ""), queryContext.getParameterOrDefault("service", "default"), requestContext, serviceRegistry);


        // Names the admin-1 result column '<dataset>_Adm1Code' when the query selection already
        // has a column of that name; otherwise it is '<dataset>_Adm1'.
        this.useAdm1Code = queryContext.getSelection().getColumnNames().contains(this.dataset.getName() + "_Adm1Code");
    }

    private PointToAddressLookupOperation(Dataset dataset, String language, String schemaName, RequestContext requestContext, ServiceRegistry serviceRegistry) throws DatasetException, QueryException {
        this.dataset = dataset;
        this.language = language;

        try {
            // Any failure to read the geometry column as points is replaced by a message naming
            // the dataset; the original exception is not chained.
            this.points = Arrays.asList(dataset.getPointColumn(dataset.getGeometryIndex()));
        } catch (DatasetException e) {
            throw new DatasetException("The geometries in the " + dataset.getName() + " dataset must be points.");
        }

        this.ids = dataset.getIndexValues();
        // Every result list is presized to the number of input points.
        this.names = new ArrayList(this.points.size());
        this.values = new ArrayList(this.points.size());
        this.extras = new ArrayList(this.points.size());
        this.keys = new ArrayList(this.points.size());
        this.rows = new ArrayList(this.points.size());
        this.labels = new ArrayList(this.points.size());
        this.flags = new ArrayList(this.points.size());
        this.indices = new ArrayList(this.points.size());
        this.resultNames = new ArrayList(this.points.size());
        this.types = new ArrayList(this.points.size());
        this.distances = new ArrayList(this.points.size());
        // With no registry, the geocoder is not set. With a registry, an unknown schema name is
        // rejected during construction.
        if (serviceRegistry != null) {
            AnalyticsLookup geocodeService = serviceRegistry.getGeocodeService(schemaName);
            if (geocodeService == null) {
                throw new QueryException(String.format("Could not find geo code schema '%s'", schemaName));
            }

            this.geoCoder = geocodeService.createQuery(requestContext);
        }

    }

    @Override
    public final OperationResult execute() {
        this.geoCoder.writeTable(this.ids, this.points, this.language, this.resultNames, this.names, this.types, this.values, this.keys, this.labels, this.rows, this.flags, this.indices, this.distances);
        return this.buildResult();
    }

    @Override
    public final OperationResult executeEmpty() {
        return this.buildResult();
    }

    private OperationResult buildResult() {
        // Result columns are named after the input dataset, e.g. dataset 'stores' gives
        // stores_Address, stores_City and so on, while the first column reuses the input's index
        // column name.
        String[] resultColNames = new String[]{this.dataset.getIndexColumnName(), this.dataset.getName() + "_Address", this.dataset.getName() + "_Geometry", "CountryIso2", this.dataset.getName() + (this.useAdm1Code ? "_Adm1Code" : "_Adm1"), this.dataset.getName() + "_City", this.dataset.getName() + "_PostalCode", this.dataset.getName() + "_Street", this.dataset.getName() + "_HouseNumber", this.dataset.getName() + "_Distance"};
        // One type per name above, in the same order; the geometry is a POINT and only the
        // distance is numeric.
        ColumnType[] resultColumnTypes = new ColumnType[]{ColumnType.STRING, ColumnType.STRING, ColumnType.POINT, ColumnType.STRING, ColumnType.STRING, ColumnType.STRING, ColumnType.STRING, ColumnType.STRING, ColumnType.STRING, ColumnType.NUMBER};
        Dataset ds = new Dataset("PointToAddressLookupResult", resultColNames, resultColumnTypes, this.dataset.getIndexColumnName(), this.resultNames, this.names, this.types, this.values, this.rows, this.labels, this.keys, this.flags, this.indices, this.distances);
        // The check avoids rendering the whole table to a string unless trace logging is on.
        if (PointToAddressLookupOperation.log.isTraceEnabled()) {
            PointToAddressLookupOperation.log.trace("Table:\n" + ds);
        }

        ArrayList datasets = new ArrayList();
        datasets.add(ds);
        return new OperationResult(datasets);
    }


}
