/*
 * For each dataset, works out new column names by asking the Selection for a mapped name per
 * column and keeping the original name when it has none, then writes them back into the array that
 * getColumnNames returned. The original names of every dataset are gathered into availableColumns,
 * and afterwards every column the Selection lists must be among them, or a ReplyException is
 * thrown. The result wraps a new list holding the same dataset objects.
 */
package com.mivalor.geoanalytics.operations;

import com.mivalor.geoanalytics.data.ReplyException;
import com.mivalor.geoanalytics.datasource.Dataset;
import com.mivalor.geoanalytics.datasource.Selection;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public final class ColumnMergeOperation extends Operation {
    private Collection datasets;
    private Selection columnMapper;
    private List availableColumns;

    public ColumnMergeOperation(Collection datasets, Selection columnMapper) {
        this.availableColumns = new LinkedList();
        this.datasets = datasets;
        this.columnMapper = columnMapper;
    }

    public ColumnMergeOperation(Dataset dataset, Selection columnMapper) {
        this.availableColumns = new LinkedList();
        this.datasets = new ArrayList();
        this.datasets.add(dataset);
        this.columnMapper = columnMapper;
    }

    @Override
    public final OperationResult execute() throws ReplyException {
        Iterator it;
        Dataset dataset;
        for (it = this.datasets.iterator(); it.hasNext(); ) {
            dataset = (Dataset) it.next();
            String[] originalColumns = dataset.getColumnNames();
            String[] newColumns = new String[originalColumns.length];

            int i;
            for (i = 0; i < originalColumns.length; ++i) {
                String col = originalColumns[i];
                boolean mapped = false;
                // A null from mapColumn means the column is unmapped and keeps its name; with a
                // mapped to x, columns [a, b] become [x, b].
                if (this.columnMapper.mapColumn(col) != null) {
                    newColumns[i] = this.columnMapper.mapColumn(col);
                    mapped = true;
                }

                if (!mapped) {
                    newColumns[i] = col;
                }
            }

            // columns that would end up with the same name keep their original names
            for (i = 0; i < newColumns.length; ++i) {
                // Both members of a clashing pair revert, so [a, b] with a mapped to b gives [b,
                // b] and then back to [a, b].
                for (int j = i + 1; j < newColumns.length; ++j) {
                    if (newColumns[i].equals(newColumns[j])) {
                        newColumns[i] = originalColumns[i];
                        newColumns[j] = originalColumns[j];
                    }
                }
            }

            // addAll copies the names before arraycopy overwrites originalColumns, so the later
            // check compares against pre-rename names.
            this.availableColumns.addAll(Arrays.asList(originalColumns));
            // rename the dataset's columns in place
            System.arraycopy(newColumns, 0, originalColumns, 0, originalColumns.length);
        }

        // This check runs after the renames have been written, so a thrown ReplyException leaves
        // the datasets already renamed.
        it = this.columnMapper.getColumnNames().iterator();

        while (it.hasNext()) {
            String column = (String) it.next();
            if (!this.availableColumns.contains(column)) {
                throw new ReplyException("The column " + column + " is not available in the requested result.");
            }
        }

        return new OperationResult(new ArrayList(this.datasets));
    }

    @Override
    public final OperationResult executeEmpty() {
        return null;
    }
}
