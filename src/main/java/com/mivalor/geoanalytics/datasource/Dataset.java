/*
 * Holds a column-oriented table in which every column is one Java array typed by its ColumnType:
 * strings, boxed integers, doubles or booleans, or JTS points, multi-line-strings and
 * multi-polygons. Parallel arrays hold the column names and types. Both constructors turn their
 * input (object arrays, primitive arrays or lists) into these typed arrays, and the typed getters
 * later cast them back out after checking the declared type. One column acts as a string key for
 * row lookup, and the first geometry column drives a spatial index and an overall envelope. The
 * key map, the spatial index and the envelope are all built lazily on first use and never rebuilt,
 * so changing the column arrays afterwards leaves these caches stale.
 */
package com.mivalor.geoanalytics.datasource;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.SneakyThrows;

import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.MultiLineString;
import org.locationtech.jts.geom.MultiPolygon;
import org.locationtech.jts.geom.Point;
import org.locationtech.jts.index.SpatialIndex;
import org.locationtech.jts.index.strtree.STRtree;

public class Dataset {
    /**
     * Holds one entry per column, in the same order as columnNames and columnTypes; the typed
     * getters cast each entry to the array class that matches its ColumnType.
     */
    final Object[] data;      //Array component type determines the actual column type
    private final String[] columnNames;
    private final ColumnType[] columnTypes;
    private final String name;
    /**
     * Position of the first POINT, LINE or POLYGON column, or -1 when there is none;
     * getGeometryIndex turns -1 into an exception.
     */
    private final int geometryIndex;
    /**
     * Position of the key column used by getIndexValues and findRowIndex; it is 0 when no key name
     * was given to the constructor.
     */
    private final int indexColumn;
    /**
     * Built on the first call to query and then reused; it is not copied into datasets made by
     * addColumn.
     */
    private SpatialIndex spatialIndex;
    private Envelope envelope;
    /**
     * Maps lowercased key values to row numbers; it is filled on the first call to findRowIndex.
     */
    private Map<String, Integer> columnLookup;
    private Crs crs = Crs.DEFAULT;
    /**
     * Untyped map that addColumn hands on by reference, so a dataset and the datasets derived from
     * it share the same map object.
     */
    private Map metadata;

    /**
     * @param name             The name of the data set
     * @param columnNames      The names of the columns
     * @param columnTypes      The types of the columns
     * @param indexColumnName  The name of the column which will be used for joins and as a primary key.
     *                         If null the first column will be used.
     * @param data             The columns of this dataset
     */
    public Dataset(String name, String[] columnNames, ColumnType[] columnTypes,
                   String indexColumnName, Object[] data) {
        // Rewrites entries of the caller's array in place, and that same array then becomes this
        // dataset's storage.
        convertColumns(columnNames, columnTypes, data);
        this.data = data;
        // Names are assigned before the key column is resolved, because getColumnIndex below
        // searches columnNames.
        this.columnNames = columnNames;
        this.columnTypes = columnTypes;
        this.geometryIndex = indexOfGeometry(columnTypes);
        this.name = name;
        if (indexColumnName == null) {
            indexColumn = 0;
        } else {
            // Resolved case-insensitively; an unknown name throws, so a constructed dataset never
            // ends up with an index column of -1.
            indexColumn = getColumnIndex(indexColumnName);
        }
    }

    /**
     * @param name             The name of the data set
     * @param columnNames      The names of the columns
     * @param columnTypes      The types of the columns
     * @param indexColumnName  The name of the column which will be used for joins and as a primary key.
     *                         If null the first column will be used.
     * @param columns          Data as lists
     */
    public Dataset(String name, String[] columnNames, ColumnType[] columnTypes,
                   String indexColumnName, List... columns) {
        // Copies each list into a new typed array, so later changes to the lists do not reach the
        // dataset; list order becomes row order.
        this.data = toColumnArrays(columnNames, columnTypes, columns);
        this.columnNames = columnNames;
        this.columnTypes = columnTypes;
        this.geometryIndex = indexOfGeometry(columnTypes);
        this.name = name;
        if (indexColumnName == null) {
            indexColumn = 0;
        } else {
            indexColumn = getColumnIndex(indexColumnName);
        }
    }
    
    /**
     * Creates a new Dataset that consists of this data set but with one added  column. Rows
     * added must be of the same length as the number of rows in this dataset.
     * @param addedColumnName A name of the added column
     * @param type The column type
     * @param newColumn Data for the column
     * @return A new Dataset that consists of this dataset with an added column
     * @throws DatasetException if the length of the added column differs from the number of rows
     */
    public final Dataset addColumn(String addedColumnName, ColumnType type, Object[] newColumn) throws DatasetException {
        // The row count is measured on the first column only; with zero columns it is 0, so only
        // an empty new column is accepted.
        if (newColumn.length != getRowCount()) {
            throw new DatasetException("Length of added column must be same as number of rows in dataset.");
        }
        String[] newColumnNames = new String[columnNames.length + 1];
        System.arraycopy(columnNames, 0, newColumnNames, 0, columnNames.length);
        newColumnNames[columnNames.length] = addedColumnName;
        
        ColumnType[] newColumnTypes = new ColumnType[columnTypes.length + 1];
        System.arraycopy(columnTypes, 0, newColumnTypes, 0, columnTypes.length);
        newColumnTypes[columnTypes.length] = type;

        // Only the references to the existing column arrays are copied, so the new dataset shares
        // its column data with this one.
        Object[] newDataset = new Object[data.length + 1];
        System.arraycopy(data, 0, newDataset, 0, data.length);
        newDataset[data.length] = newColumn;
        
        // Going through the array constructor type-checks the new column the same way as the
        // others, and keeps the key column by its name.
        Dataset res = new Dataset(name, newColumnNames, newColumnTypes, getIndexColumnName(), newDataset);
        // The CRS and metadata carry over, but the caches do not; the new dataset builds its own
        // spatial index, envelope and key map when first asked.
        res.crs = crs;
        res.metadata = metadata;
        return res;
    }

    /**
     * Sets the CRS of the {@link Geometry}s in this dataset.
     * @param crs the CRS for the Geometries in this dataset, if "AUTO" then EPSG:4326 will be assumed.
     */    
    public final void setCrs(String crs) throws DatasetException {
        // Matching is case-insensitive, so "auto" and "Auto" also become EPSG:4326; parsing of the
        // code itself is left to Crs.parse.
        if ("AUTO".equalsIgnoreCase(crs)) {
            crs = "EPSG:4326";
        }
        this.crs = Crs.parse(crs);
    }

    private static int indexOfGeometry(ColumnType[] types) {
        // Only the first geometry column counts. For example, types [STRING, NUMBER, POINT,
        // POLYGON] give 2, and the polygon column is then ignored by getGeometries, query and
        // getEnvelope.
        for (int i = 0; i < types.length; i++) {
            //This will need to be extended if we have other geometry types
            if (types[i]==ColumnType.POINT || types[i]==ColumnType.LINE || types[i]==ColumnType.POLYGON) {
                return i;
            }
        }
        return -1; //No geometry column
    }

    /**
     * SneakyThrows lets the checked DatasetException escape even though neither this method nor
     * the constructor declares it.
     */
    @SneakyThrows
    private static void convertColumns(String[] columnNames, ColumnType[] columnTypes, Object[] columnVals) {
        // The length check comes first, so for every type index the matching entry of columnVals
        // exists.
        checkColumnCounts(columnNames, columnTypes, columnVals);
        for (int col = 0; col < columnTypes.length; col++) {
            ColumnType colType = columnTypes[col];
            Object item = columnVals[col];
            // An array cast checks the array's runtime class, not its elements. An Object[]
            // holding only strings therefore still fails for STRING, and ends up as a
            // DatasetException.
            if (item instanceof Object[]) {
                try {
                    switch (colType) {
                        case STRING: columnVals[col] = (String[]) item; break;
                        case POINT: columnVals[col] = (Point[]) item; break;
                        case LINE: columnVals[col] = (MultiLineString[]) item; break;
                        case POLYGON: columnVals[col] = (MultiPolygon[]) item; break;
                        case INT: columnVals[col] = (Integer[]) item; break;
                        case NUMBER: columnVals[col] = (Double[]) item; break;
                        case BOOLEAN: columnVals[col] = (Boolean[]) item; break;
                        // Reached for any ColumnType that is not one of the seven listed above.
                        default:
                            throw new DatasetException("The column " + col + " is of an unknown type " + item.getClass());
                }
                } catch (ClassCastException ex) {
                    throw new DatasetException("The column " + col + " is expected to be a " + colType +
                            " but is a " + item.getClass() + ".", ex);
                }
            } else if (item instanceof int[]) {
                if (colType.equals(ColumnType.INT)) {
                    try {
                        int[] ints = (int[]) item;
                        Integer[] resultInts = new Integer[ints.length];
                        for (int i = 0; i < ints.length; i++) {
                            resultInts[i] = ints[i];
                        }
                        columnVals[col] = resultInts;
                    } catch (ClassCastException ex) {
                        throw new DatasetException("The column " + col + " is expected to be a " + colType +
                                " but is a " + item.getClass() + ".", ex);
                    }
                }
            } else if (item instanceof double[]) {
                // A primitive double array is boxed the same way into a Double array for NUMBER
                // columns.
                if (colType.equals(ColumnType.NUMBER)) {
                    try {
                        double[] doubles = (double[]) item;
                        Double[] resultDoubles = new Double[doubles.length];
                        for (int i = 0; i < doubles.length; i++) {
                            resultDoubles[i] = doubles[i];
                        }
                        columnVals[col] = resultDoubles;
                    } catch (ClassCastException ex) {
                        throw new DatasetException("The column " + col + " is expected to be a " + colType +
                                " but is a " + item.getClass() + ".", ex);
                    }
                }
            } else if (item instanceof boolean[]) {
                // A primitive boolean array is boxed the same way into a Boolean array for BOOLEAN
                // columns.
                if (colType.equals(ColumnType.BOOLEAN)) {
                    try {
                        boolean[] bools = (boolean[]) item;
                        Boolean[] resultBools = new Boolean[bools.length];
                        for (int i = 0; i < bools.length; i++) {
                            resultBools[i] = bools[i];
                        }
                        columnVals[col] = resultBools;
                    } catch (ClassCastException ex) {
                        throw new DatasetException("The column " + col + " is expected to be a " + colType +
                                " but is a " + item.getClass() + ".", ex);
                    }
                }
            } else if (item instanceof List) {
                // A list goes through the same conversion that the list constructor uses.
                columnVals[col] = listToArray(col, colType, (List)columnVals[col]);
            } else {
                // Any other value, including a null column, is rejected here.
                throw new DatasetException("The column " + col + " is not an array.");
            }
        }
    }

    @SneakyThrows
    private static void checkColumnCounts(String[] columnNames, ColumnType[] columnTypes, Object[] columnVals) {
        // All three lengths must agree. For example, 3 names, 3 types and 2 columns throws.
        if (columnTypes.length != columnVals.length || columnNames.length != columnVals.length) {
            throw new DatasetException("The size of columnNames, columnTypes and number of columns is not the same.");
        }
    }

    private static Object[] toColumnArrays(String[] columnNames, ColumnType[] columnTypes, List[] lists) {
        checkColumnCounts(columnNames, columnTypes, lists);

        // Creates a fresh holder array, so the caller's lists array is left untouched.
        Object[] data = new Object[lists.length];
        for (int col = 0; col < columnTypes.length; col++) {
            data[col] = listToArray(col, columnTypes[col], lists[col]);
        }

        return data;
    }

    @SneakyThrows
    private static Object listToArray(int col, ColumnType colType, List list) {
        try {
            switch (colType) {
                case STRING:
                    // The typed target array is sized to the list, so toArray fills and returns
                    // that same array in list order; null elements stay null.
                    return list.toArray(new String[list.size()]);
                case POINT:
                    return list.toArray(new Point[list.size()]);
                case LINE:
                    return list.toArray(new MultiLineString[list.size()]);
                case POLYGON:
                    return list.toArray(new MultiPolygon[list.size()]);
                case INT:
                    return list.toArray(new Integer[list.size()]);
                case NUMBER:
                    return list.toArray(new Double[list.size()]);
                case BOOLEAN:
                    return list.toArray(new Boolean[list.size()]);
                default:
                    throw new DatasetException("The column " + col + " is of an unknown type " + colType);
            }
        } catch (ClassCastException ex) {
            throw new DatasetException("The column " + col + " is expected to be a " + colType +
                    " but is a " + list.getClass() + ".", ex);
        }
    }

    public final int getColumnCount() {
        return data.length;
    }

    /**
     * Assumes every column has the same length as the first one. For example, a first column that
     * is a String array of 5 entries gives 5 rows.
     */
    public final int getRowCount() {
        if (data.length == 0) {
            return 0;
        } else {
            //Assume number of elements in first array equals number of rows
            ColumnType colType = columnTypes[0];
            switch (colType) {
                case STRING: return ((String[])data[0]).length;
                case POINT: return ((Point[])data[0]).length;
                case LINE: return ((MultiLineString[])data[0]).length;
                case POLYGON: return ((MultiPolygon[])data[0]).length;
                case INT: return ((Integer[])data[0]).length;
                case NUMBER: return ((Double[])data[0]).length;
                case BOOLEAN: return ((Boolean[])data[0]).length;
                default: return 0;
            }
        }
    }

    @SneakyThrows
    public final int getGeometryIndex() {
        // Throws instead of returning -1, so every geometry-based method fails on a dataset that
        // has no geometry column.
        if (geometryIndex==-1) {
            throw new DatasetException("The dataset " + name + " does not contain any geometries.");
        }
        return geometryIndex;
    }

    @SneakyThrows
    public final String[] getIndexValues() {
        try {
            // Returns the stored array itself rather than a copy. A key column that is not a
            // String array fails the cast and is reported as a DatasetException.
            return ((String[]) data[indexColumn]);
        } catch (ClassCastException ex) {
            throw new DatasetException("The data set '" + name + "' has a non string index '" +
                    columnNames[indexColumn] + "' or is missing an index. " +
                    "This is most likly due to trying to create a dataset without an index column.");
        }
    }

    public final String[] getColumnNames() {
        // Returns the internal array, so editing it changes what getColumnIndex and hasColumn
        // find.
        return columnNames;
    }

    public final ColumnType[] getColumnTypes() {
        return columnTypes;
    }

    public final String getName() {
        return name;
    }

    @SneakyThrows
    public final String[] getStringColumn(int index) {
        // The declared type is checked before the cast. An index out of range fails earlier, when
        // columnTypes is read.
        if (columnTypes[index] != ColumnType.STRING) {
            throw new DatasetException("Column is " + columnTypes[index] + ", not STRING!");
        }
        else {
            return ((String[])data[index]);
        }
    }

    /**
     * The name is matched case-insensitively through getColumnIndex.
     */
    public final String[] getStringColumn(String name) {
        return getStringColumn(getColumnIndex(name));
    }

    /**
     * Unlike the String, point, line and polygon getters, this one declares DatasetException, so
     * callers must handle it.
     */
    public final Integer[] getIntColumn(int index) throws DatasetException {
        if (columnTypes[index] != ColumnType.INT) {
            throw new DatasetException("Column is " + columnTypes[index] + ", not int!");
        }
        else {
            return ((Integer[])data[index]);
        }
    }

    public final Integer[] getIntColumn(String name) throws DatasetException {
        return getIntColumn(getColumnIndex(name));
    }

    public final Double[] getNumberColumn(int index) throws DatasetException {
        if (columnTypes[index] != ColumnType.NUMBER) {
            throw new DatasetException("Column is " + columnTypes[index] + ", not NUMBER!");
        }
        else {
            return ((Double[])data[index]);
        }
    }

    public final Double[] getNumberColumn(String name) throws DatasetException {
        return getNumberColumn(getColumnIndex(name));
    }
    
    public final Boolean[] getBooleanColumn(int index) throws DatasetException {
        if (columnTypes[index] != ColumnType.BOOLEAN) {
            throw new DatasetException("Column is " + columnTypes[index] + ", not BOOLEAN!");
        }
        else {
            return ((Boolean[])data[index]);
        }
    }

    public final Boolean[] getBooleanColumn(String name) throws DatasetException {
        return getBooleanColumn(getColumnIndex(name));
    }

    @SneakyThrows
    public final MultiPolygon[] getPolygonColumn(int index) {
        if (columnTypes[index] != ColumnType.POLYGON) {
            throw new DatasetException("Column is " + columnTypes[index] + ", not Polygon!");
        }
        else {
            return ((MultiPolygon[])data[index]);
        }
    }

    @SneakyThrows
    public final Point[] getPointColumn(int index) {
        if (columnTypes[index] != ColumnType.POINT) {
            throw new DatasetException("Column is " + columnTypes[index] + ", not Points!");
        }
        else {
            return ((Point[])data[index]);
        }
    }

    public final Point[] getPointColumn(String name) {
        return getPointColumn(getColumnIndex(name));
    }

    @SneakyThrows
    public final MultiLineString[] getLineColumn(int index) {
        if (columnTypes[index] != ColumnType.LINE) {
            throw new DatasetException("Column is " + columnTypes[index] + ", not Line!");
        }
        else {
            return ((MultiLineString[])data[index]);
        }
    }

    @SneakyThrows
    private Geometry[] getGeometryColumn(int index) {
        // Any of the three geometry types is accepted. The Geometry[] cast works because Point[],
        // MultiLineString[] and MultiPolygon[] are subtypes of Geometry[] under array covariance.
        if (columnTypes[index] != ColumnType.POINT &&
                columnTypes[index] != ColumnType.LINE &&
                    columnTypes[index] != ColumnType.POLYGON) {
            throw new DatasetException("Column is " + columnTypes[index] + ", not a Geometry!");
        }
        else {
            return ((Geometry[])data[index]);
        }
    }

    public final Geometry[] getGeometries() {
        return getGeometryColumn(getGeometryIndex());
    }

    public final Object[] getObjectColumn(int index) {
        // There is no type check here; the column comes back as whatever object array is stored.
        return (Object[])data[index];
    }

    public final Object[] getObjectColumn(String name) {
        return getObjectColumn(getColumnIndex(name));
    }

    /**
     * Returns the row numbers whose geometry bounding boxes intersect bbox. These are candidates
     * by envelope only, not exact geometry intersections.
     */
    public final List query(Envelope bbox) {
        if (spatialIndex == null) {
            // Built once, with each row's envelope as the key and its row number as the item.
            SpatialIndex si = new STRtree(); //Can be extended to other implementations...
            Geometry[] geometries = getGeometryColumn(getGeometryIndex());
            for (int i=0;i<geometries.length;i++) {
                // The row number i is autoboxed to an Integer, so the returned list holds Integer
                // rows.
                si.insert(geometries[i].getEnvelopeInternal(), i);
            }
            spatialIndex = si;
        }
        return spatialIndex.query(bbox);
    }

    /**
     * Returns the type of column with the given index, returns null if the
     * data set does not contain the column.
     * @param colIndex the index of the column
     * @return the type of the column, or null
     */
    public final ColumnType getColumnType(int colIndex) {
        // Returns null for a position out of range (for example -1) instead of throwing.
        if (columnTypes == null) {
            return null;
        } else if (colIndex >= 0 && colIndex < columnTypes.length) {
            return columnTypes[colIndex];
        } else {
            return null;
        }
    }

    /**
     * Returns the type of column with the given name. Throws a
     * {@link DatasetException} if the data set does not contain the column.
     * @param name the name of the column
     * @return the type of the column
     */
    public final ColumnType getColumnType(String name) {
        // getColumnIndex throws for an unknown name, so unlike the int overload this one never
        // returns null.
        return getColumnType(getColumnIndex(name));
    }

    /**
     * Returns true if the dataset has a column with this name
     * @param name the name to look for
     * @return true if the column exists
     */
    public final boolean hasColumn(String name) {
        if (columnNames == null) {
            return false;
        }

        // Uses the same case-insensitive match as getColumnIndex, so a true result means
        // getColumnIndex will succeed for that name.
        for (int i = 0; i < columnNames.length; i++) {
            if (name.equalsIgnoreCase(columnNames[i])) {
                return true;
            }
        }
        return false;
    }

    @SneakyThrows
    public final int getColumnIndex(String name) {
        if (columnNames == null) {
            throw new DatasetException("Trying to get unknown column name: " + name + " in the dataset " + this.name, 473);
        }
        // When two names differ only by case, the first one wins.
        for (int i = 0; i < columnNames.length; i++) {
            if (name.equalsIgnoreCase(columnNames[i])) {
                return i;
            }
        }
        throw new DatasetException("Trying to get unknown column name: " + name + " in the dataset " + this.name, 473);
    }

    public final String getColumnName(int i) throws DatasetException{
        // Checks the bounds explicitly, so an invalid position gives a DatasetException rather
        // than an array index error.
        if (i<0 || i>= columnNames.length) {
            throw new DatasetException("There is no column with index " + i + ".");
        }
        else {
            return columnNames[i];
        }
    }

    public final Crs getCrs() {
        return crs;
    }
     
    /**
     * Finds the row whose value in the index column equals the given value,
     * the search is case insensitive. If no such row exists, -1 is returned.
     * @param indexValue the index value to search for
     * @return the row of the value
     */
    public final int findRowIndex(String indexValue) {
        // On first use, maps every lowercased key value to its row. For example, rows "Oslo" and
        // "Bergen" become keys "oslo" and "bergen", so "OSLO" finds row 0.
        if (columnLookup == null) {
            columnLookup = new HashMap<>();
            String[] indexValues = getIndexValues();
            for (int i = 0; i < indexValues.length; i++) {
                // With duplicate keys the later row overwrites the earlier one, so the last
                // matching row is returned.
                columnLookup.put(indexValues[i].toLowerCase(), i);
            }
        }
        Integer index = columnLookup.get(indexValue.toLowerCase());
        if (index == null) {
            return -1;
        }
        return index;
    }

    @SneakyThrows
    public final String[] getColumnAsStrings(String columnName) {
        int col = getColumnIndex(columnName);
        // A STRING column is returned as the stored array itself, with no copy.
        if (columnTypes[col] == ColumnType.STRING) {
            return (String[]) data[col];
        } else {
            String[] res = new String[getRowCount()];
            if (columnTypes[col] == ColumnType.NUMBER) {
                Double[] values = (Double[]) data[col];
                for (int i = 0; i < res.length; i++) {
                  Double val = values[i];
                  if (val == null) {
                      res[i] = null;
                  } else if (val.intValue() == val.doubleValue()) {
                      res[i] = Integer.toString(val.intValue());
                  } else {
                      res[i] = val.toString();
                  }
                }
            } else if (columnTypes[col] == ColumnType.INT) {
                Integer[] values = (Integer[]) data[col];
                for (int i = 0; i < res.length; i++) {
                  Integer val = values[i];
                  if (val == null) {
                      res[i] = null;
                  } else {
                      res[i] = val.toString();
                  }
                }
            }  else if (columnTypes[col] == ColumnType.BOOLEAN) {
                Boolean[] values = (Boolean[]) data[col];
                for (int i = 0; i < res.length; i++) {
                  Boolean val = values[i];
                  if (val == null) {
                      res[i] = null;
                  } else {
                      // Booleans become the literal strings "true" and "false"; null entries stay
                      // null, as in the other branches.
                      res[i] = val ? "true" : "false";
                  }
                }
            } else {
                // Geometry columns have no string form here and are rejected.
                throw new DatasetException("Can not convert column " + columnName + " to string");
            }
            return res;
        }
    }

    @Override
    public String toString() {
        // Builds a header of "name (TYPE)" entries separated by tabs, then one line per row.
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < columnNames.length; i++) {
            builder.append(columnNames[i]).append(" (").append(columnTypes[i]).append(")\t");
        }
        builder.append("\n");
        int rowCount = getRowCount();
        for (int rows = 0; rows < rowCount; rows++) {
            for (int col = 0; col < columnNames.length; col++) {
                switch (columnTypes[col]) {
                    case INT:
                        builder.append(((Integer[]) data[col])[rows]);
                        break;
                    case NUMBER:
                        builder.append(((Double[]) data[col])[rows]);
                        break;
                    case BOOLEAN:
                        builder.append(((Boolean[]) data[col])[rows]);
                        break;
                    default:
                        // STRING and geometry columns are printed through their element's
                        // toString; null entries appear as "null".
                        builder.append(((Object[]) data[col])[rows]);
                }
                
                builder.append("\t\t\t");
            }
            builder.append('\n');
        }
        return builder.toString();
    }

    public final String getIndexColumnName() {
        if (indexColumn<0) {
            return null;
        } else {
            return columnNames[indexColumn];
        }
    }

    /**
     * Returns the shared map object itself, which may be null if it was never set.
     */
    public final Map getMetadata() {
        return metadata;
    }

    public final void setMetadata(Map metadata) {
        this.metadata = metadata;
    }

    public final Envelope getEnvelope() {
        // Computes the union of all geometry envelopes once and caches it. For an empty geometry
        // column it stays a null Envelope.
        if (envelope == null) {
            Geometry[] geometries = getGeometryColumn(getGeometryIndex());
            this.envelope = new Envelope();
            for (Geometry g: geometries) {
                this.envelope.expandToInclude(g.getEnvelopeInternal());
            }
        }
        return this.envelope; 
    }
}
