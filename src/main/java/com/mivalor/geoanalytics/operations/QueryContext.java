package com.mivalor.geoanalytics.operations;

import com.mivalor.geoanalytics.datasource.BaseDatasetReader;
import com.mivalor.geoanalytics.datasource.Dataset;
import com.mivalor.geoanalytics.datasource.Selection;

import java.util.HashMap;
import java.util.Map;

/**
 * What an operation is run with: its parameters, the loaded data sources by name, and the SELECT that asks for it.
 */
public final class QueryContext {
    private final Map<String, String> parameters;
    private final Map<String, Dataset> datasets;
    private final Selection selection;
    private final int sequence;
    private final Map<String, String> options;

    /**
     * @param parameters   the operation's name='value' pairs
     * @param datasets     the loaded data sources by name
     * @param selection    the columns the SELECT asks for
     * @param sequence     the number of the SELECT, from 1
     * @param requestTable the result table the SELECT asks for, or null for the operation itself
     */
    public QueryContext(Map<String, String> parameters, Map<String, Dataset> datasets, Selection selection,
                        int sequence, String requestTable) {
        this.parameters = parameters;
        this.datasets = datasets;
        this.selection = selection;
        this.sequence = sequence;
        // A copy, so adding requestTable does not alter the parameter map that every SELECT
        // shares.
        this.options = new HashMap<>(parameters);
        if (requestTable != null) {
            // Overrides any parameter of that name, but only in options.
            this.options.put("requestTable", requestTable);
        }
    }

    public Map<String, Dataset> getDatasets() {
        return datasets;
    }

    public Map getOptions() {
        return options;
    }

    /**
     * Reads the parameters, not options, so requestTable is not visible here.
     */
    public String getRequiredParameter(String name, String operationLabel) {
        return BaseDatasetReader.requireParam(name, parameters, operationLabel);
    }

    public String getParameterOrDefault(String name, String defaultValue) {
        return BaseDatasetReader.getParamOrDefault(name, parameters, defaultValue);
    }

    public double getDoubleParameter(String name, double defaultValue, String operationLabel) {
        final String value = getParameterOrDefault(name, null);
        try {
            // The default applies only when the parameter is absent; an empty value fails.
            // Double.parseDouble accepts "1e3" and "NaN".
            return value == null ? defaultValue : Double.parseDouble(value);
        } catch (NumberFormatException e) {
            throw new QueryException("Parameter '" + name + "' in " + operationLabel + " must be a number, was '" + value + "'.");
        }
    }

    public int getIntParameter(String name, int defaultValue, String operationLabel) {
        final String value = getParameterOrDefault(name, null);
        try {
            // Integer.parseInt refuses "10.5" and values outside the int range.
            return value == null ? defaultValue : Integer.parseInt(value);
        } catch (NumberFormatException e) {
            throw new QueryException("Parameter '" + name + "' in " + operationLabel + " must be an integer, was '" + value + "'.");
        }
    }

    public int getSequence() {
        return sequence;
    }

    public Selection getSelection() {
        return selection;
    }
}
