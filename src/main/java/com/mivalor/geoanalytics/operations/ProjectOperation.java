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
        if (this.filter == null || this.filter.isEmpty()) {
            return new OperationResult(this.table);
        }
        final List selectColumns = this.filter.selectColumns(this.table.getColumnNames());
        if (selectColumns.size() == 0) {
            return new OperationResult();
        }
        final String[] array = new String[selectColumns.size()];
        final ColumnType[] array2 = new ColumnType[selectColumns.size()];
        final Object[] array3 = new Object[selectColumns.size()];
        for (int i = 0; i < selectColumns.size(); ++i) {
            array[i] = (String)selectColumns.get(i);
            array2[i] = this.table.getColumnType(array[i]);
            if (array2[i] == ColumnType.INT) {
                array3[i] = this.table.getIntColumn(array[i]);
            }
            else if (array2[i] == ColumnType.NUMBER) {
                array3[i] = this.table.getNumberColumn(array[i]);
            }
            else if (array2[i] == ColumnType.BOOLEAN) {
                array3[i] = this.table.getBooleanColumn(array[i]);
            }
            else {
                array3[i] = this.table.getObjectColumn(array[i]);
            }
        }
        return new OperationResult(new Dataset(this.table.getName(), array, array2, Arrays.asList(array).contains(this.table.getIndexColumnName()) ? this.table.getIndexColumnName() : array[0], array3));
    }
    
    @Override
    public final OperationResult executeEmpty() {
        return null;
    }
}
