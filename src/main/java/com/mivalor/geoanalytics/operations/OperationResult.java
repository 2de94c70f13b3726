/*
 * Holds the datasets an operation produced, plus a separate list of tables and a list of column
 * names with the ColumnMode last used to add one. The getters hand out the live lists, not copies.
 */
package com.mivalor.geoanalytics.operations;

import com.mivalor.geoanalytics.datasource.Dataset;

import java.util.ArrayList;
import java.util.List;

public final class OperationResult {
    private final List<Dataset> datasets;
    private List<Dataset> tables = new ArrayList<>();
    private List<String> columns = new ArrayList<>();
    private ColumnMode mode = ColumnMode.NONE;

    /**
     * The given list is stored as is, so addDataset and clear act on the caller's list.
     */
    public OperationResult(List<Dataset> datasets) {
        this.datasets = datasets;
    }

    public OperationResult(Dataset dataset) {
        this.datasets = new ArrayList<>();
        this.addDataset(dataset);
    }

    public OperationResult() {
        this.datasets = new ArrayList<>();
    }

    public final List<Dataset> getDatasets() {
        return this.datasets;
    }

    public final void addDataset(Dataset dataset) {
        this.datasets.add(dataset);
    }

    public final List<Dataset> getTables() {
        return this.tables;
    }

    public final void addTable(Dataset dataset) {
        this.tables.add(dataset);
    }

    public final List<String> getColumns() {
        return this.columns;
    }

    /**
     * The mode is overwritten on every call, and REPLACE empties the list first, so adding a with
     * NONE and then b with REPLACE leaves [b].
     */
    public final void addColumn(String columnName, ColumnMode mode) {
        this.mode = mode;
        if (this.mode == ColumnMode.REPLACE) {
            this.columns.clear();
        }

        this.columns.add(columnName);
    }

    public final ColumnMode getMode() {
        return this.mode;
    }

    /**
     * Empties datasets and tables only, leaving columns and mode as they were.
     */
    public final void clear() {
        this.datasets.clear();
        this.tables.clear();
    }
}
