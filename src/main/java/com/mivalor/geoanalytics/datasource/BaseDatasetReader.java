/*
 * Base class for dataset readers: it holds the caller's string parameter map and a CRS name, and
 * build() calls the subclass's create() and stamps that CRS name on the result. Static helpers
 * read required or defaulted parameters. locateNames and runPipeline resolve a column of place
 * names by joining the table with a NameLookup and keeping the joined table.
 */
package com.mivalor.geoanalytics.datasource;

import com.mivalor.geoanalytics.data.ServiceException;
import com.mivalor.geoanalytics.location2.GeoNameLookup;
import com.mivalor.geoanalytics.operations.JoinOperation;
import com.mivalor.geoanalytics.operations.OperationResult;
import lombok.SneakyThrows;

import java.util.Arrays;
import java.util.Map;

public abstract class BaseDatasetReader {
    protected final Map params;
    protected String crs;

    protected BaseDatasetReader(Map params) {
        this.params = params;
        // The crs field is never null or empty afterwards: an absent or empty "crs" parameter
        // becomes "AUTO".
        this.crs = getParamOrDefault("crs", params, "AUTO");
        if (crs.isEmpty())
            crs = "AUTO";
    }

    protected final boolean isAutoCrs() {
        // The comparison ignores case, so the catalog's default "Auto" also counts as automatic.
        return this.crs.equalsIgnoreCase("AUTO");
    }

    public final Dataset build() throws DatasetException {
        Dataset dataSet = create();
        dataSet.setCrs(crs);
        return dataSet;
    }

    /**
     * Create the dataset
     */
    public abstract Dataset create();

    // utils used by several

    @SneakyThrows
    public static String requireParam(String name, Map params, String type) {
        // The cast throws ClassCastException if the value is present but not a String.
        String param = (String) params.get(name);
        if (param == null)
            throw new ServiceException("Missing parameter '" + name + "' in " + type);
        return param;
    }

    public static String getParamOrDefault(String name, Map params, String defaultValue) {
        String param = (String) params.get(name);
        // An absent or empty value both give defaultValue; for example, with "suffix" set to ""
        // the result is defaultValue.
        return (param == null || param.isEmpty()) ? defaultValue : param;
    }

    /**
     * Looks up the place names of the column for the geometry types LOCATIONNAMEDPOINT and LOCATIONNAMEDAREA,
     * and gives the table its metadata.
     */
    protected final Dataset locateNames(Dataset table, String geometryType, String nameField, GeoNameLookup geoNames) {
        // Only LOCATIONNAMEDAREA maps to "area"; any other type starting with LOCATIONNAMED maps
        // to "point". Other types skip the lookup but still get the metadata.
        if (geometryType.startsWith("LOCATIONNAMED"))
            table = runPipeline(table, "LOCATIONNAMEDAREA".equals(geometryType) ? "area" : "point",
                    getParamOrDefault("suffix", params, ""), nameField, crs, geoNames, false);
        table.setMetadata(params);
        return table;
    }

    static Dataset runPipeline(Dataset table, String resultType, String suffix, String nameField,
                               String crs, GeoNameLookup geoNames, boolean oaadm) {
        NameLookup lookup = new NameLookup("", "", suffix, table.getName(), resultType, nameField, table.getName(), geoNames);
        // When oaadm is true, no key values from the name column are added to the lookup.
        if (!oaadm)
            lookup.addKeyValues(Arrays.asList(table.getStringColumn(nameField)));

        JoinOperation joinOperation = new JoinOperation(table, lookup, nameField);
        OperationResult result = joinOperation.execute();
        if (result.getDatasets().size() > 1)
            result.getDatasets().get(1).getIndexValues();
        // The first dataset of the join result replaces the input table.
        table = result.getDatasets().get(0);
        return table;
    }
}
