/*
 * Collects tabular data column by column into three parallel lists of names, types and values,
 * then turns them into a Dataset. Callers append one value per column through the add methods,
 * which create or retype columns via getOrCreateColumn. They then close each row with finishRow or
 * completeRow, which check that every column holds exactly rowCount values. build and
 * buildSnapshot first make sure a key column exists, either generating a numbered one or resolving
 * a suffixed name, and then pass the column lists to the Dataset; keyField may change during that
 * step, so later calls see the resolved name.
 */
package com.mivalor.geoanalytics.datasource;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import com.mivalor.http.Strings;
import org.apache.commons.lang.ArrayUtils;
import org.locationtech.jts.geom.MultiLineString;
import org.locationtech.jts.geom.MultiPolygon;
import org.locationtech.jts.geom.Point;

/**
 * Builds Datasets using a spreadsheet-like interface.
 */
public final class TableBuilder {

  /**
   * The three lists are parallel: index i in attributeNames, columnTypes and columnData describes
   * the same column, and every path that adds a column appends to all three.
   */
  private final ArrayList                 attributeNames       = new ArrayList();
  private final ArrayList                 columnTypes          = new ArrayList();
  private final ArrayList                 columnData           = new ArrayList();
  /**
   * Number of rows closed so far; the row being filled sits at index rowCount in each column.
   */
  private int                             rowCount             = 0;
  private final boolean                   strict;
  /**
   * Not final because ensureKeyColumn may replace it with "_autoIndex_" or with a column name that
   * ends in "_" plus this name.
   */
  private String                          keyField;

  public TableBuilder(String keyField) {
    this.keyField = keyField;
    strict = false;
  }

  /**
   * Closes the current row, or drops it if a POINT, LINE or POLYGON column or the key column holds
   * null there. Each column must already hold a value at index rowCount. For example, with
   * rowCount 3, a row whose point is null is removed from every column and rowCount stays 3.
   */
  public final void finishRow() {
    boolean skipRow = false;

    for (int i = 0; i < columnTypes.size(); i++) {
      ColumnType type = (ColumnType) columnTypes.get(i);
      String name = (String) attributeNames.get(i);
      if ((type == ColumnType.POINT || type == ColumnType.LINE || type == ColumnType.POLYGON || name.equals(keyField))
          && ((List) columnData.get(i)).get(rowCount) == null) {
        skipRow = true;
        break;
      }
    }

    if (!skipRow) {
      rowCount++;
    } else {
      for (int i = 0; i < columnData.size(); i++) {
        ((List) columnData.get(i)).remove(rowCount);
      }
      return;
    }

    // A kept row leaves the count one higher, so every column must now hold exactly rowCount
    // values; the message gives the zero-based row number.
    for (int i = 0; i < columnData.size(); i++) {
      if (((ArrayList) columnData.get(i)).size() != rowCount) {
        throw new RuntimeException("Missing attribute " + attributeNames.get(i) + ", object number " + (rowCount - 1));
      }
    }
  }

  /**
   * Closes the current row without dropping it. String columns that got no value are padded with
   * "", while a gap in any other column still fails the size check below. The type test looks at
   * the column's first value, so a string column whose first entry is null is not padded.
   */
  public final void completeRow() {
    rowCount++;

    for (Iterator iterator = columnData.iterator(); iterator.hasNext();) {
      ArrayList column = (ArrayList) iterator.next();
      if (column.size() < rowCount) {
        if (column.get(0) instanceof String) {
          column.add("");
        }
      }
    }

    for (int i = 0; i < columnData.size(); i++) {
      if (((ArrayList) columnData.get(i)).size() != rowCount) {
        throw new RuntimeException("Missing attribute " + attributeNames.get(i) + ", object number " + (rowCount - 1));
      }
    }
  }

  /**
   * Repeats the last value in every column that has no value yet for the current row.
   */
  public final void repeatLastValue() {
    // Only columns lacking a value for the current row are touched, and each such column needs at
    // least one earlier value to copy.
    for (Iterator iterator = columnData.iterator(); iterator.hasNext();) {
      ArrayList column = (ArrayList) iterator.next();
      if (column.size() < rowCount + 1) {
        column.add(column.get(column.size() - 1));
      }
    }
  }

  /**
   * Gets the values of the column. If the column does not already exist, it is created with the given type. An existing
   * string column whose values are all empty is converted to the given type; any other type mismatch is an error.
   */
  final ArrayList getOrCreateColumn(String name, ColumnType type) {
    int index = indexOfColumn(name);
    if (index < 0) {
      ArrayList values = new ArrayList();

      // A new string column added after some rows gets "" for each of them; at rowCount 2 it
      // starts as ["", ""], so its next value lands on the current row. Other types can only be
      // introduced before the first row closes.
      if (rowCount > 0 && type == ColumnType.STRING) {
        for (int i = 0; i < rowCount; i++) {
          values.add("");
        }
      } else if (rowCount > 0) {
        throw new DatasetException("All features must have the same attributes. Trying to add a new data column of type "
            + type.toString() + " with name " + name + " at row " + (rowCount + 1));
      }

      columnData.add(values);
      attributeNames.add(name);
      columnTypes.add(type);

      return values;
    }

    ColumnType existingType = (ColumnType) columnTypes.get(index);

    if (type != existingType) {
      // An empty string column, such as one made by ensureColumn, simply takes the new type.
      if (existingType == ColumnType.STRING && ((ArrayList) columnData.get(index)).isEmpty()) {
        columnTypes.set(index, type);

        ArrayList values = new ArrayList();
        columnData.set(index, values);

      } else if (existingType == ColumnType.STRING && (type == ColumnType.NUMBER || type == ColumnType.BOOLEAN || type == ColumnType.INT)
          && isEmptyColumn(((ArrayList) columnData.get(index)))) {
        // A string column holding only null or "" becomes the requested number, integer or boolean
        // column, with its values replaced by the same count of nulls. For example, ["", null]
        // followed by addNumber gives [null, null] before the new value is appended.
        columnTypes.set(index, type);
        int cellCounter = ((ArrayList) columnData.get(index)).size();
        switch (type) {
          case INT:
            ArrayList values = new ArrayList();
            for (int i = 0; i < cellCounter; i++) {
              values.add(null);
            }
            columnData.set(index, values);
            break;
          case NUMBER:
            values = new ArrayList();
            for (int i = 0; i < cellCounter; i++) {
              values.add(null);
            }
            columnData.set(index, values);
            break;
          case BOOLEAN:
            values = new ArrayList();
            for (int i = 0; i < cellCounter; i++) {
              values.add(null);
            }
            columnData.set(index, values);
            break;
          default:
            throw new DatasetException(String.format(
                "Type mismatch with values (all previous empty) in column \"%s\": Expected \"%s\" but found \"%s\" at row %d", name, type, existingType,
                rowCount + 1));
        }
      } else {
        // Any other type change is rejected, such as number to string, or a string column that
        // already holds text.
        throw new DatasetException(String.format("Type mismatch with values in column \"%s\": Expected \"%s\" but found \"%s\" at row %d", name, type,
            existingType, rowCount + 1));
      }
    }

    return (ArrayList) columnData.get(index);
  }

  /**
   * Returns true when every value is null or "", and also for an empty list.
   */
  private static boolean isEmptyColumn(ArrayList columnData) {
    for (String s : (ArrayList<String>) columnData) {
      if (s != null && !s.isEmpty()) {
        return false;
      }
    }
    return true;
  }

  /**
   * Makes sure the column exists. If it does not already exist, it is created with the given type.
   */
  public final void ensureColumn(String name, ColumnType type) {
    getOrCreateColumn(name, type);
  }

  /**
   * Returns the index of the named column, or -1 if there is none.
   */
  private int indexOfColumn(String key) {
    for (int i = 0; i < attributeNames.size(); i++) {
      if (key.equals(attributeNames.get(i))) {
        return i;
      }
    }
    return -1;
  }

  // Returns the values of the column at the given index, rejecting unsupported column types.
  private Object getColumnValues(int index) {
    // Each supported type returns the stored list itself, not a copy; any other type raises a
    // DatasetException.
    switch ((ColumnType) columnTypes.get(index)) {
      case STRING:
        return (ArrayList) columnData.get(index);
      case NUMBER:
        return (ArrayList) columnData.get(index);
      case INT:
        return (ArrayList) columnData.get(index);
      case BOOLEAN:
        return (ArrayList) columnData.get(index);
      case POINT:
        return (ArrayList) columnData.get(index);
      case LINE:
        return (ArrayList) columnData.get(index);
      case POLYGON:
        return (ArrayList) columnData.get(index);
      default:
        throw new DatasetException("Unsupported column type: " + columnTypes.get(index));
    }
  }

  public final void addNull(String columnName, ColumnType datatype) {
    ArrayList column = getOrCreateColumn(columnName, datatype);
    column.add(null);
  }

  public final void addString(String columnName, String value) {
    ArrayList column = getOrCreateColumn(columnName, ColumnType.STRING);
    column.add(value);
  }

  public final void addPoint(String columnName, Point value) {
    // The key column holds strings, so a point cannot serve as a key.
    if (columnName.equals(keyField)) {
      throw new DatasetException("It is not possible to use the point value of " + columnName + " as an index.");
    }

    ArrayList column = getOrCreateColumn(columnName, ColumnType.POINT);
    column.add(value);
  }

  public final void addLine(String columnName, MultiLineString value) {
    // Lines are likewise refused as key values.
    if (columnName.equals(keyField)) {
      throw new DatasetException("It is not possible to use the line value of " + columnName + " as an index.");
    }

    ArrayList column = getOrCreateColumn(columnName, ColumnType.LINE);
    column.add(value);
  }

  public final void addPolygon(String columnName, MultiPolygon value) {
    // Polygons are likewise refused as key values.
    if (columnName.equals(keyField)) {
      throw new DatasetException("It is not possible to use the polygon value of " + columnName + " as an index.");
    }

    ArrayList column = getOrCreateColumn(columnName, ColumnType.POLYGON);
    column.add(value);
  }

  public final void addNumber(String columnName, Double value) {
    // Key values are stored as text to keep the key column STRING: addNumber(key, 7.0) stores
    // "7.0".
    if (columnName.equals(keyField)) {
      ArrayList column = getOrCreateColumn(columnName, ColumnType.STRING);
      column.add(Double.toString(value));
    } else {
      ArrayList column = getOrCreateColumn(columnName, ColumnType.NUMBER);
      column.add(value);
    }
  }

  public final void addInteger(String columnName, Integer value) {
    // An integer key of 7 is stored as "7".
    if (columnName.equals(keyField)) {
      ArrayList column = getOrCreateColumn(columnName, ColumnType.STRING);
      column.add(Integer.toString(value));
    } else {
      ArrayList column = getOrCreateColumn(columnName, ColumnType.INT);
      column.add(value);
    }
  }

  public final void addBoolean(String columnName, Boolean value) {
    // Booleans are refused as key values.
    if (columnName.equals(keyField)) {
      throw new DatasetException("It is not possible to use the boolean value of " + columnName + " as an index.");
    }

    ArrayList column = getOrCreateColumn(columnName, ColumnType.BOOLEAN);
    column.add(value);
  }

  /**
   * The primitive overloads box the value and delegate, so key handling stays in the boxed
   * versions.
   */
  public final void addInteger(String columnName, int value) {
    addInteger(columnName, Integer.valueOf(value));
  }

  public final void addNumber(String columnName, double value) {
    addNumber(columnName, Double.valueOf(value));
  }

  public final void addBoolean(String columnName, boolean value) {
    addBoolean(columnName, Boolean.valueOf(value));
  }

  public final Dataset build(String name) {
    // Must run before the arrays are filled, because it may append a key column or rename
    // keyField.
    ensureKeyColumn();

    if (name == null) {
      name = "";
    }

    Object[] data = new Object[columnData.size()];
    for (int i = 0; i < data.length; i++) {
      data[i] = getColumnValues(i);
    }

    return new Dataset(
        name,
        (String[]) attributeNames.toArray(new String[attributeNames.size()]),
        (ColumnType[]) columnTypes.toArray(new ColumnType[columnTypes.size()]),
        keyField,
        data);
  }

  /**
   * Builds a Dataset from the TableBuilder data.
   */
  public final Dataset buildSnapshot(String name) {
    // Follows the same steps as build and passes the same live column lists.
    ensureKeyColumn();

    if (name == null) {
      name = "";
    }

    Object[] datasetData = new Object[columnData.size()];
    for (int i = 0; i < datasetData.length; i++) {
      datasetData[i] = getColumnValues(i);
    }

    return new Dataset(
        name,
        (String[]) attributeNames.toArray(new String[attributeNames.size()]),
        (ColumnType[]) columnTypes.toArray(new ColumnType[columnTypes.size()]),
        keyField,
        datasetData);
  }

  /**
   * Returns null when no column has that name.
   */
  public final ColumnType getColumnType(String name) {
    int index = indexOfColumn(name);
    if (index >= 0 && index < columnTypes.size()) {
      return (ColumnType) columnTypes.get(index);
    } else {
      return null;
    }
  }

  private void ensureKeyColumn() {
    // Runs only when no column carries keyField's exact name; an existing key column leaves
    // everything unchanged.
    if (!attributeNames.contains(keyField)) {
      // With no columns at all, or no key name given, a new STRING key column is appended. A null
      // or empty name becomes "_autoIndex_", while a named key on an empty table keeps its name.
      if (attributeNames.isEmpty() || keyField == null || keyField.isEmpty()) {
        if (keyField == null || keyField.isEmpty()) {
          keyField = "_autoIndex_";
        }
        attributeNames.add(keyField);
        columnTypes.add(ColumnType.STRING);

        // Rows added but never closed leave rowCount at 0, so the count is taken from the size of
        // the first existing column.
        if (rowCount == 0 && !columnData.isEmpty() && columnData.get(0) != null && columnData.get(0) instanceof List) {
          rowCount = ((List) columnData.get(0)).size();
        }

        // Keys are the row positions as text, so three rows give "0", "1", "2".
        List indexList = new ArrayList(rowCount);
        for (int i = 0; i < rowCount; i++) {
          indexList.add(Integer.toString(i));
        }
        columnData.add(indexList);
      } else {
        // Otherwise a column whose name ends with "_" plus the key name stands in for it: key "id"
        // with a column "region_id" resolves to "region_id".
        boolean foundAlternative = false;
        ArrayList matches = new ArrayList();
        for (String testAttr : (ArrayList<String>) attributeNames) {
          if (testAttr.endsWith("_" + keyField)) {
            matches.add(testAttr);
            foundAlternative = true;
          }
        }
        if (!foundAlternative) {
          throw new DatasetException("Missing key field " + keyField
              + ". Either leave field empty for auto-generated key field or enter existing key field");
        } else if (matches.size() > 1) {
          // Two or more matches are ambiguous, so all of them are listed in the error, separated
          // by "', '".
          String candidates = Strings.join((String[]) matches.toArray(ArrayUtils.EMPTY_STRING_ARRAY), "', '");
          throw new DatasetException("Found multiple key fields containing '" + keyField + "'. Candidates are: '" + candidates + "'");
        } else {
          keyField = (String) matches.get(0);
        }
      }

    }
  }
}
