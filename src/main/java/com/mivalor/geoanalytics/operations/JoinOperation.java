/*
 * Joins a second table onto a first by a key column, keeping only the rows of the first table
 * whose key is found in the second. The constructor decides which right-hand columns are copied
 * and how the output columns are named. execute copies the left columns, then allocates and fills
 * the right ones through fillJoinedValues, and drops unmatched rows from every column with
 * removeUnjoinedRows and compactArray. unjoinedRows and unjoinedIndices are filled during the fill
 * step and read during removal, so that order must hold. Keys without a match are also returned in
 * a separate "RowsNotJoined" dataset.
 */
package com.mivalor.geoanalytics.operations;

import com.mivalor.geoanalytics.datasource.ColumnType;
import com.mivalor.geoanalytics.datasource.Dataset;
import com.mivalor.geoanalytics.datasource.DatasetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import org.locationtech.jts.geom.MultiLineString;
import org.locationtech.jts.geom.MultiPolygon;
import org.locationtech.jts.geom.Point;

public final class JoinOperation extends Operation {
  private Dataset leftTable;
  private Dataset rightTable;
  /**
   * Position of the join key in the left table; execute only allocates and fills right-hand
   * columns when it is not -1.
   */
  private int keyColumn = 0;
  private List leftColumns;
  private List rightColumns;
  private List outputColumns;
  private ColumnType[] columnTypes;
  private Object[] columnValues;
  private String resultName;
  /**
   * Keys of left rows that found no match, in the same order as their row positions in
   * unjoinedIndices.
   */
  private List unjoinedRows;
  private List unjoinedIndices;

  public JoinOperation(Dataset first, Dataset second,
      String columnName) {
    this.leftTable = first;
    this.rightTable = second;

    this.keyColumn = this.leftTable.getColumnIndex(columnName);

    this.leftColumns = new ArrayList();
    this.rightColumns = new ArrayList();
    this.outputColumns = new ArrayList();
    unjoinedRows = new ArrayList();
    unjoinedIndices = new ArrayList();
    leftColumns.addAll(Arrays.asList(leftTable.getColumnNames()));
    outputColumns.addAll(Arrays.asList(leftTable.getColumnNames()));
    rightColumns.addAll(Arrays.asList(rightTable.getColumnNames()));
    // Columns present in both tables get the table name as a prefix, except the right table's
    // index column, which is dropped so the key is not duplicated. Example: left [id, name, pop]
    // and right [id, name, area] indexed by id give output [id, L.name, pop, R.name, area] and
    // right columns [name, area].
    int indexColumn = -1;
    for (Iterator it = rightColumns.iterator(); it.hasNext(); ) {
      String column = (String) it.next();
      int index;
      if ((index = leftColumns.indexOf(column)) >= 0) {
        if (column.equals(rightTable.getIndexColumnName())) {
          indexColumn = rightColumns.indexOf(column);
        } else {
          // The left copy keeps its position under its prefixed name, and the right copy goes to
          // the end.
          outputColumns.remove(index);
          outputColumns.add(index, leftTable.getName()
              + "." + column);
          outputColumns.add(rightTable.getName()
              + "." + column);
        }
      } else {
        outputColumns.add(column);
      }
    }
    // Removed after the loop so that iterating over rightColumns is not disturbed.
    if (indexColumn >= 0) {
      rightColumns.remove(indexColumn);
    }
  }

  /**
   * Joins the right table's columns onto the rows of the left table; rows
   * without a match are dropped and reported in a "RowsNotJoined" dataset.
   */
  @Override
  public final OperationResult execute() throws DatasetException,
      QueryException {
    // Output arrays hold the left columns first, then the copied right columns, matching the order
    // of outputColumns.
    int columnCount = leftColumns.size() + rightColumns.size();
    columnTypes = new ColumnType[columnCount];
    columnValues = new Object[columnCount];
    for (int i = 0; i < leftColumns.size(); i++) {
      String column = (String) leftColumns.get(i);
      ColumnType columnType = leftTable.getColumnType(column);
      columnTypes[i] = columnType;
      if (columnType == ColumnType.BOOLEAN) {
        columnValues[i] = leftTable.getBooleanColumn(column);
      } else if (columnType == ColumnType.NUMBER) {
        columnValues[i] = leftTable.getNumberColumn(column);
      } else {
        columnValues[i] = leftTable.getObjectColumn(column);
      }
    }
    if (keyColumn != -1) {
      int rowCount = leftTable.getRowCount();
      // Right columns are sized to the left table's row count; rows without a match keep null,
      // false or 0 until they are removed.
      for (int i = 0; i < rightColumns.size(); i++) {
        String column = (String) rightColumns.get(i);
        ColumnType columnType = rightTable.getColumnType(column);
        int indexInArray = leftColumns.size() + i;
        columnTypes[indexInArray] = columnType;
        // BOOLEAN and NUMBER get primitive arrays and other types get typed object arrays, which
        // fillJoinedValues and removeUnjoinedRows cast back by the same type.
        switch (columnType) {
          case STRING:
            columnValues[indexInArray] = new String[rowCount];
            break;
          case INT:
            columnValues[indexInArray] = new Integer[rowCount];
            break;
          case BOOLEAN:
            columnValues[indexInArray] = new boolean[rowCount];
            break;
          case NUMBER:
            columnValues[indexInArray] = new double[rowCount];
            break;
          case POINT:
            columnValues[indexInArray] = new Point[rowCount];
            break;
          case LINE:
            columnValues[indexInArray] = new MultiLineString[rowCount];
            break;
          case POLYGON:
            columnValues[indexInArray] = new MultiPolygon[rowCount];
            break;
          default:
            throw new QueryException("The column " + column
                + " is of an unknown type " + columnType);
        }
      }

      fillJoinedValues();
    }

    removeUnjoinedRows();

    String[] outputCols;
    if ((outputCols = (String[]) outputColumns.toArray(
        new String[outputColumns.size()])).length == 0) {
      this.resultName = null;
    }
    // The result has no index column and takes the left table's name and metadata.
    Dataset result = new Dataset(leftTable.getName(),
        outputCols, columnTypes, null, columnValues);
    OperationResult opResult = new OperationResult(result);
    result.setMetadata(leftTable.getMetadata());
    // The unmatched keys form a single unnamed string column.
    if (unjoinedRows.size() > 0) {
      opResult.addDataset(new Dataset("RowsNotJoined",
          new String[] {null},
          new ColumnType[] {ColumnType.STRING},
          null,
          unjoinedRows));
    }

    return opResult;
  }

  private void fillJoinedValues() throws DatasetException {
    String[] leftKeyColumn = leftTable.getStringColumn(keyColumn);
    for (int index1 = 0; index1 < leftKeyColumn.length; index1++) {
      String key = leftKeyColumn[index1];
      int index2 = rightTable.findRowIndex(key);
      // A key missing from the right table (index -1) marks the left row as unjoined. Otherwise
      // each right column's value from the matching row is copied into the same left row position.
      if (index2 != -1 && index1 != -1) {
        for (int i = 0; i < rightColumns.size(); i++) {
          String column = (String) rightColumns.get(i);
          ColumnType columnType = rightTable.getColumnType(column);
          int indexInArray = leftColumns.size() + i;
          if (columnType == ColumnType.BOOLEAN) {
            ((boolean[]) this.columnValues[indexInArray])[index1] =
                this.rightTable.getBooleanColumn(column)[index2];
          } else if (columnType == ColumnType.NUMBER) {
            ((double[]) this.columnValues[indexInArray])[index1] =
                this.rightTable.getNumberColumn(column)[index2];
          } else {
            ((Object[]) this.columnValues[indexInArray])[index1] =
                this.rightTable.getObjectColumn(column)[index2];
          }
        }
      } else {
        unjoinedRows.add(key);
        unjoinedIndices.add(index1);
      }
    }
  }

  /**
   * Returns -1 past the end of the list. That value never equals a row index, so compaction stops
   * removing rows once all indices are used.
   */
  private int unjoinedIndexAt(int i) {
    return i < unjoinedIndices.size()
        ? ((Integer) unjoinedIndices.get(i)).intValue() : (-1);
  }

  private void removeUnjoinedRows() throws QueryException {
    if (unjoinedIndices.size() == 0) {
      return;
    }
    // Compaction walks rows upward and steps through the indices in order, so the indices must be
    // ascending.
    Collections.sort(unjoinedIndices);

    // Each column is compacted on its own with the same sorted indices, which keeps rows aligned
    // across columns.
    for (int i = 0; i < columnValues.length; i++) {
      ColumnType columnType = this.columnTypes[i];
      // The left table's numbers and booleans come boxed
      if (columnValues[i] instanceof Double[] || columnValues[i] instanceof Boolean[]) {
        columnValues[i] = compactArray((Object[]) columnValues[i]);
        continue;
      }
      switch (columnType) {
        case STRING:
          columnValues[i] = compactArray((String[]) columnValues[i]);
          break;
        case INT:
          columnValues[i] = compactArray((Integer[]) columnValues[i]);
          break;
        case BOOLEAN: {
          boolean[] curValue = (boolean[]) columnValues[i];
          int removed = 0;
          int curIdxVal = unjoinedIndexAt(removed);
          int j;
          for (j = 0; j < curValue.length; j++) {
            if (j == curIdxVal) {
              curIdxVal = unjoinedIndexAt(++removed);
            } else {
              curValue[j - removed] = curValue[j];
            }
          }
          // The kept values were shifted left by the number of removed
          // rows, so the array is shrunk by that many cells.
          columnValues[i] = Arrays.copyOf(curValue, curValue.length
              - removed);

          break;
        }
        case NUMBER: {
          int j;
          double[] curValue = (double[]) columnValues[i];
          int removed = 0;
          int curIdxVal = unjoinedIndexAt(removed);
          for (j = 0; j < curValue.length; j++) {
            if (j == curIdxVal) {
              curIdxVal = unjoinedIndexAt(++removed);
            } else {
              curValue[j - removed] = curValue[j];
            }
          }
          // The kept values were shifted left by the number of removed
          // rows, so the array is shrunk by that many cells.
          columnValues[i] = Arrays.copyOf(curValue, curValue.length
              - removed);

          break;
        }
        case POINT:
          columnValues[i] = compactArray((Point[]) columnValues[i]);
          break;
        case LINE:
          columnValues[i] = compactArray((MultiLineString[]) columnValues[i]);
          break;
        case POLYGON:
          columnValues[i] = compactArray((MultiPolygon[]) columnValues[i]);
          break;
        default:
          throw new QueryException("The column " +
              outputColumns.get(i) + " is of an unknown type " +
              columnType);
      }
    }
  }

  /**
   * Shifts kept cells left over removed ones in place, then trims the tail. Example: length 5 with
   * unjoined rows [1, 3] moves rows 0, 2 and 4 to positions 0, 1 and 2 and returns a copy of
   * length 3. Arrays.copyOf keeps the runtime array type, so a String[] column stays a String[].
   */
  private Object[] compactArray(Object[] curValue) {
    int curIdxVal = unjoinedIndexAt(0);
    int removed = 0;
    int i = 0;
    for (; i < curValue.length; i++) {
      if (i == curIdxVal) {
        curIdxVal = unjoinedIndexAt(++removed);
      } else {
        curValue[i - removed] = curValue[i];
      }
    }
    return Arrays.copyOf(curValue, curValue.length - removed);
  }

  @Override
  public final OperationResult executeEmpty() {
    return null;
  }
}
