/*
 * Merges polygons that share a value of a chosen field, taken from a definition dataset, into one
 * multipolygon per value and returns them as the DissolveTable. The geometries come either from a
 * separate dataset, matched to definition rows by key, or from the definition dataset itself. With
 * resolution "source", the polygons are grouped and unioned here through groupDefValues and
 * dissolveGroups. The auto levels instead attach each row's value as a column and pass the table
 * to AreaProcessor with a resolution factor. A failing union falls back to pairwise merging, and
 * polygons that still fail are kept as separate parts.
 */
package com.mivalor.geoanalytics.operations;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import com.mivalor.areafiltering.GeometryUtil;
import com.mivalor.geoanalytics.areaprocessing.AreaProcessor;
import com.mivalor.geoanalytics.data.ReplyException;
import com.mivalor.geoanalytics.data.ServiceException;
import com.mivalor.geoanalytics.datasource.ColumnType;
import com.mivalor.geoanalytics.datasource.Dataset;
import com.mivalor.geoanalytics.datasource.DatasetException;
import org.apache.commons.lang.ArrayUtils;
import org.apache.log4j.Logger;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryCollection;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.MultiPolygon;
import org.locationtech.jts.geom.Polygon;

public final class DissolveOperation extends Operation
{
    /**
     * Geometry of each dataset row; index j lines up with dissolveKeys[j].
     */
    private final MultiPolygon[] geometries;
    private final String[] dissolveKeys;
    /**
     * defKeys and defValues are parallel: definition row i has index value defKeys[i] and field
     * value defValues[i].
     */
    private final String[] defKeys;
    private final String[] defValues;
    private final String dissolveField;
    private final String resolution;
    private final Dataset dataset;
    /**
     * Set only when the geometries come from the definition dataset itself; null means a separate
     * dataset whose rows still need a value column.
     */
    private final Dataset dissolveDef;
    private static Logger logger;
    
    /**
     * Finds the dataset column matching the definition's index column by swapping in the dataset
     * name. For example, definition "Regions" with index column "Regions_ID" and dataset "Stores"
     * looks for "Stores_ID". A missing or non-string column falls back to the dataset's own index
     * values.
     */
    private static String[] resolveKeys(final Dataset dataset, final Dataset dissolveDef) {
        try {
            return dataset.getStringColumn(dissolveDef.getIndexColumnName().replace(dissolveDef.getName(), dataset.getName()));
        }
        catch (DatasetException | ClassCastException ex) {
            return dataset.getIndexValues();
        }
    }
    
    public DissolveOperation(final QueryContext queryContext) throws ServiceException {
        // If the dataset parameter names no registered dataset, the map lookup gives null and the
        // definition dataset supplies the geometries too.
        this(queryContext.getDatasets().get(queryContext.getParameterOrDefault("dataset", "dissolve operation")), queryContext.getDatasets().get(queryContext.getRequiredParameter("dissolveDef", "dissolve operation")), queryContext.getRequiredParameter("dissolveField", "dissolve operation"), queryContext.getParameterOrDefault("resolution", "auto"));
    }
    
    private DissolveOperation(final Dataset dataset, final Dataset dissolveDef, final String dissolveField, final String resolution) throws ServiceException {
        if (dissolveDef == null) {
            throw new ServiceException("No dissolveDef in dissolve operation");
        }
        // Read before the dataset null check, since the values always come from the definition
        // dataset.
        this.defValues = dissolveDef.getColumnAsStrings(dissolveField);
        if (dataset == null) {
            this.dissolveDef = dissolveDef;
            this.dataset = dissolveDef;
        }
        else {
            this.dissolveDef = null;
            this.dataset = dataset;
        }
        this.geometries = this.dataset.getPolygonColumn(this.dataset.getGeometryIndex());
        this.dissolveKeys = resolveKeys(this.dataset, dissolveDef);
        this.defKeys = dissolveDef.getIndexValues();
        this.dissolveField = dissolveField;
        this.resolution = resolution;
    }
    
    @Override
    public final OperationResult execute() {
        try {
            // Resolution names are compared ignoring case. "autolow" doubles and "autohigh" halves
            // the factor passed to AreaProcessor; any name other than these, "auto" or "source" is
            // rejected.
            if (!"source".equalsIgnoreCase(this.resolution)) {
                double resolutionFactor;
                if ("autolow".equalsIgnoreCase(this.resolution)) {
                    resolutionFactor = 2.0;
                }
                else if ("auto".equalsIgnoreCase(this.resolution)) {
                    resolutionFactor = 1.0;
                }
                else {
                    if (!"autohigh".equalsIgnoreCase(this.resolution)) {
                        throw new ReplyException("Invalid resolution parameter in Simplify operation.");
                    }
                    resolutionFactor = 0.5;
                }
                Dataset dissolveDef = this.dissolveDef;
                String keyField = this.dissolveField;
                if (dissolveDef == null) {
                    // Maps each definition key to its value; if a key occurs more than once, the
                    // last row wins. Dataset rows whose key has no definition get "__unknown__".
                    final HashMap valueByKey = new HashMap();
                    for (int i = 0; i < this.defValues.length; ++i) {
                        valueByKey.put(this.defKeys[i], this.defValues[i]);
                    }
                    final String[] values = new String[this.dissolveKeys.length];
                    int i = 0;
                    while (i < this.dissolveKeys.length) {
                        final String value;
                        values[i] = ((value = (String)valueByKey.get(this.dissolveKeys[i])) == null) ? "__unknown__" : value;
                        ++i;
                    }
                    // The value column takes the field's own name unless the dataset already has
                    // one; then it tries dataset name, underscore and field, adding underscores
                    // until free, e.g. "Stores_Region", then "Stores_Region_".
                    if (this.dataset.hasColumn(keyField)) {
                        // find a column name that is not taken yet
                        for (keyField = this.dataset.getName() + '_' + this.dissolveField; this.dataset.hasColumn(keyField); keyField += '_') {}
                    }
                    dissolveDef = this.dataset.addColumn(keyField, ColumnType.STRING, values);
                }
                // processArea receives the table holding the value column, plus the key field,
                // factor, output table name and geometry column name.
                return new OperationResult(AreaProcessor.processArea(dissolveDef, keyField, resolutionFactor, "DissolveTable", this.dissolveField + "_Geometry"));
            }
            // Unlike the auto path, a key listed on several definition rows adds its geometry to
            // every value it lists.
            final HashMap groupDefValues = this.groupDefValues();
            final HashMap<String, ArrayList<Polygon>> polygonsByValue = new HashMap<String, ArrayList<Polygon>>();
            for (int j = 0; j < this.geometries.length; ++j) {
                final List values;
                // Rows whose key is absent from the definition are left out of the result
                // entirely.
                if ((values = (List)groupDefValues.get(this.dissolveKeys[j])) == null) {
                    continue;
                }
                for (final String value : (List<String>)values) {
                    ArrayList<Polygon> polygons;
                    if ((polygons = polygonsByValue.get(value)) == null) {
                        polygons = new ArrayList<Polygon>();
                        polygonsByValue.put(value, polygons);
                    }
                    // Multipolygons are split into member polygons, so each group holds a flat
                    // polygon list for the union.
                    for (int k = 0; k < this.geometries[j].getNumGeometries(); ++k) {
                        polygons.add((Polygon)this.geometries[j].getGeometryN(k));
                    }
                }
            }
            final MultiPolygon[] dissolved = new MultiPolygon[polygonsByValue.size()];
            final String[] dissolvedValues = new String[polygonsByValue.size()];
            // With no geometries the group map is empty too, so both arrays have length zero and
            // are returned as they are.
            if (this.geometries.length > 0) {
                dissolveGroups(polygonsByValue, dissolved, dissolvedValues, this.geometries[0].getFactory());
                GeometryUtil.removeSmallHoles(dissolved, 1.0);
            }
            return this.buildResult(dissolvedValues, dissolved);
        }
        catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }
    
    /**
     * Groups definition values by key, replacing null values with "__unknown__". Duplicate pairs
     * are kept, so a geometry can be added twice to the same group.
     */
    private HashMap groupDefValues() {
        final HashMap<String, ArrayList<String>> valuesByKey = new HashMap<String, ArrayList<String>>();
        for (int i = 0; i < this.defValues.length; ++i) {
            final String key = this.defKeys[i];
            List<String> values;
            if ((values = valuesByKey.get(key)) == null) {
                values = new ArrayList<String>();
                valuesByKey.put(key, (ArrayList<String>)values);
            }
            values.add((this.defValues[i] == null) ? "__unknown__" : this.defValues[i]);
        }
        return valuesByKey;
    }
    
    /**
     * Fills geometries[n] and keys[n] together in key-set order, so both arrays need at least
     * groups.size() slots. Each group is first unioned as a whole, and an empty group keeps its
     * empty multipolygon. If the union throws, including when its result is neither a Polygon nor
     * a MultiPolygon and the cast fails, the fallback merges the polygons one at a time.
     */
    public static void dissolveGroups(final HashMap groups, final MultiPolygon[] geometries, final String[] keys, final GeometryFactory geometryFactory) {
        try {
            int n = 0;
            for (final String key : (Set<String>)groups.keySet()) {
                final ArrayList polygonList;
                final Polygon[] polygons = new Polygon[(polygonList = (ArrayList)groups.get(key)).size()];
                polygonList.toArray(polygons);
                geometries[n] = geometryFactory.createMultiPolygon(polygons);
                keys[n] = key;
                try {
                    if (!geometries[n].isEmpty()) {
                        final Geometry union;
                        // The union may give a single Polygon; wrapping it keeps every output
                        // element a MultiPolygon.
                        if ((union = geometries[n].union()) instanceof Polygon) {
                            geometries[n] = union.getFactory().createMultiPolygon(new Polygon[] { (Polygon)union });
                        }
                        else {
                            geometries[n] = (MultiPolygon)union;
                        }
                    }
                }
                catch (Exception ex) {
                    if (DissolveOperation.logger.isDebugEnabled()) {
                        DissolveOperation.logger.debug("Failed dissolving into " + key + ", trying to merge them individually instead. " + ex.getMessage());
                    }
                    final ArrayList<Polygon> parts = new ArrayList<Polygon>();
                    // Fallback: starts from the first polygon and unions the rest in order,
                    // keeping any polygon whose union throws as its own part. A one-polygon group
                    // skips the loop and keeps that polygon.
                    Geometry geometry = (Geometry)polygonList.get(0);
                    for (int i = 1; i < polygonList.size(); ++i) {
                        final Polygon polygon = (Polygon)polygonList.get(i);
                        try {
                            geometry = geometry.union(polygon);
                        }
                        catch (Exception ex2) {
                            if (DissolveOperation.logger.isDebugEnabled()) {
                                DissolveOperation.logger.warn("Failed dissolving " + polygon + " into " + key + ", adding as separate outers instead. " + ex2.getMessage());
                            }
                            parts.add(polygon);
                        }
                    }
                    if (geometry instanceof Polygon) {
                        parts.add((Polygon)geometry);
                        geometries[n] = geometry.getFactory().createMultiPolygon(parts.toArray(new Polygon[parts.size()]));
                    }
                    else if (geometry instanceof MultiPolygon) {
                        final MultiPolygon multiPolygon = (MultiPolygon)geometry;
                        for (int j = 0; j < multiPolygon.getNumGeometries(); ++j) {
                            parts.add((Polygon)multiPolygon.getGeometryN(j));
                        }
                        geometries[n] = geometry.getFactory().createMultiPolygon(parts.toArray(new Polygon[parts.size()]));
                    }
                    else {
                        // From a mixed collection only the polygon members are kept; other
                        // geometry types produced by the union are dropped.
                        if (!(geometry instanceof GeometryCollection)) {
                            throw new ServiceException("Can not dissolve polygons, unknown geometric type.");
                        }
                        final GeometryCollection geometryCollection = (GeometryCollection)geometry;
                        for (int k = 0; k < geometryCollection.getNumGeometries(); ++k) {
                            final Geometry geometryN;
                            if ((geometryN = geometryCollection.getGeometryN(k)) instanceof Polygon) {
                                parts.add((Polygon)geometryN);
                            }
                        }
                        geometries[n] = geometry.getFactory().createMultiPolygon(parts.toArray(new Polygon[parts.size()]));
                    }
                }
                ++n;
            }
        }
        catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }
    
    /**
     * Writes one row per dissolved value; the field column is also the index column, and the
     * geometry column is named after the field plus "_Geometry".
     */
    private OperationResult buildResult(final String[] values, final MultiPolygon[] geometries) {
        return new OperationResult(new Dataset("DissolveTable", new String[] { this.dissolveField, this.dissolveField + "_Geometry" }, new ColumnType[] { ColumnType.STRING, ColumnType.POLYGON }, this.dissolveField, new Object[] { values, geometries }));
    }
    
    @Override
    public final OperationResult executeEmpty() {
        // Same table layout with zero rows.
        return this.buildResult(ArrayUtils.EMPTY_STRING_ARRAY, new MultiPolygon[0]);
    }
    
    // rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
        throw (T)thrown;
    }
    
    static {
        DissolveOperation.logger = Logger.getLogger("com.mivalor.geoanalytics.operations.DissolveOperation");
    }
}
