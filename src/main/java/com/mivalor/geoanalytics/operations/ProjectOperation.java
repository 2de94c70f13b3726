/*
 * Builds a copy of a dataset that holds only the columns a selection picks, keeping the table
 * name.
 */
package com.mivalor.geoanalytics.operations;

import java.util.Arrays;
import java.util.List;

import com.mivalor.geoanalytics.datasource.ColumnType;
import com.mivalor.geoanalytics.datasource.Dataset;
import com.mivalor.geoanalytics.datasource.DatasetException;
import com.mivalor.geoanalytics.datasource.Selection;

public final class ProjectOperation extends Operation
{
    private Dataset table;
    private Selection filter;
    
    public ProjectOperation(final Dataset table, final Selection filter) {
        this.table = table;
        this.filter = filter;
    }
    
    @Override
    public final OperationResult execute() throws DatasetException {
        // A missing or empty selection returns the table itself unchanged.
        if (this.filter == null || this.filter.isEmpty()) {
            return new OperationResult(this.table);
        }
        final List selectColumns = this.filter.selectColumns(this.table.getColumnNames());
        if (selectColumns.size() == 0) {
            // No matching columns gives a result with no dataset.
            return new OperationResult();
        }
        final String[] names = new String[selectColumns.size()];
        final ColumnType[] types = new ColumnType[selectColumns.size()];
        final Object[] columns = new Object[selectColumns.size()];
        for (int i = 0; i < selectColumns.size(); ++i) {
            names[i] = (String)selectColumns.get(i);
            types[i] = this.table.getColumnType(names[i]);
            // Int, number and boolean columns are read through their typed getters; every other
            // type, including strings and geometry, goes through getObjectColumn.
            if (types[i] == ColumnType.INT) {
                columns[i] = this.table.getIntColumn(names[i]);
            }
            else if (types[i] == ColumnType.NUMBER) {
                columns[i] = this.table.getNumberColumn(names[i]);
            }
            else if (types[i] == ColumnType.BOOLEAN) {
                columns[i] = this.table.getBooleanColumn(names[i]);
            }
            else {
                columns[i] = this.table.getObjectColumn(names[i]);
            }
        }
        // The original index column stays the index if it was selected; otherwise the first
        // selected column becomes the index.
        return new OperationResult(new Dataset(this.table.getName(), names, types, Arrays.asList(names).contains(this.table.getIndexColumnName()) ? this.table.getIndexColumnName() : names[0], columns));
    }
    
    @Override
    public final OperationResult executeEmpty() {
        // Returns null rather than a result object.
        return null;
    }
}
