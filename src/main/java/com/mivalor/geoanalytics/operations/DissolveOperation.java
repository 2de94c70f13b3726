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
    private final MultiPolygon[] geometries;
    private final String[] dissolveKeys;
    private final String[] defKeys;
    private final String[] defValues;
    private final String dissolveField;
    private final String resolution;
    private final Dataset dataset;
    private final Dataset dissolveDef;
    private static Logger logger;
    
    private static String[] resolveKeys(final Dataset dataset, final Dataset dataset2) {
        try {
            return dataset.getStringColumn(dataset2.getIndexColumnName().replace(dataset2.getName(), dataset.getName()));
        }
        catch (DatasetException | ClassCastException ex) {
            return dataset.getIndexValues();
        }
    }
    
    public DissolveOperation(final QueryContext queryContext) throws ServiceException {
        this(queryContext.getDatasets().get(queryContext.getParameterOrDefault("dataset", "dissolve operation")), queryContext.getDatasets().get(queryContext.getRequiredParameter("dissolveDef", "dissolve operation")), queryContext.getRequiredParameter("dissolveField", "dissolve operation"), queryContext.getParameterOrDefault("resolution", "auto"));
    }
    
    private DissolveOperation(final Dataset dataset, final Dataset dissolveDef, final String dissolveField, final String resolution) throws ServiceException {
        if (dissolveDef == null) {
            throw new ServiceException("No dissolveDef in dissolve operation");
        }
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
            if (!"source".equalsIgnoreCase(this.resolution)) {
                double n;
                if ("autolow".equalsIgnoreCase(this.resolution)) {
                    n = 2.0;
                }
                else if ("auto".equalsIgnoreCase(this.resolution)) {
                    n = 1.0;
                }
                else {
                    if (!"autohigh".equalsIgnoreCase(this.resolution)) {
                        throw new ReplyException("Invalid resolution parameter in Simplify operation.");
                    }
                    n = 0.5;
                }
                Dataset dissolveDef = this.dissolveDef;
                String s = this.dissolveField;
                if (dissolveDef == null) {
                    final HashMap hm = new HashMap();
                    for (int i = 0; i < this.defValues.length; ++i) {
                        hm.put(this.defKeys[i], this.defValues[i]);
                    }
                    final String[] array;
                    final String[] array2 = array = new String[this.dissolveKeys.length];
                    int n2 = 0;
                    while (n2 < this.dissolveKeys.length) {
                        final String value;
                        array[n2] = ((value = (String)hm.get(this.dissolveKeys[n2])) == null) ? "__unknown__" : value;
                        ++n2;
                    }
                    if (this.dataset.hasColumn(s)) {
                        // find a column name that is not taken yet
                        for (s = this.dataset.getName() + '_' + this.dissolveField; this.dataset.hasColumn(s); s += '_') {}
                    }
                    dissolveDef = this.dataset.addColumn(s, ColumnType.STRING, array2);
                }
                return new OperationResult(AreaProcessor.processArea(dissolveDef, s, n, "DissolveTable", this.dissolveField + "_Geometry"));
            }
            final HashMap groupDefValues = this.groupDefValues();
            final HashMap<String, ArrayList<Polygon>> hashMap = new HashMap<String, ArrayList<Polygon>>();
            for (int j = 0; j < this.geometries.length; ++j) {
                final List list;
                if ((list = (List)groupDefValues.get(this.dissolveKeys[j])) == null) {
                    continue;
                }
                for (final String s2 : (List<String>)list) {
                    ArrayList<Polygon> list2;
                    if ((list2 = hashMap.get(s2)) == null) {
                        list2 = new ArrayList<Polygon>();
                        hashMap.put(s2, list2);
                    }
                    for (int k = 0; k < this.geometries[j].getNumGeometries(); ++k) {
                        list2.add((Polygon)this.geometries[j].getGeometryN(k));
                    }
                }
            }
            final MultiPolygon[] array3 = new MultiPolygon[hashMap.size()];
            final String[] array4 = new String[hashMap.size()];
            if (this.geometries.length > 0) {
                dissolveGroups(hashMap, array3, array4, this.geometries[0].getFactory());
                GeometryUtil.removeSmallHoles(array3, 1.0);
            }
            return this.buildResult(array4, array3);
        }
        catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }
    
    private HashMap groupDefValues() {
        final HashMap<String, ArrayList<String>> hashMap = new HashMap<String, ArrayList<String>>();
        for (int i = 0; i < this.defValues.length; ++i) {
            final String key = this.defKeys[i];
            List<String> list;
            if ((list = hashMap.get(key)) == null) {
                list = new ArrayList<String>();
                hashMap.put(key, (ArrayList<String>)list);
            }
            list.add((this.defValues[i] == null) ? "__unknown__" : this.defValues[i]);
        }
        return hashMap;
    }
    
    public static void dissolveGroups(final HashMap hashMap, final MultiPolygon[] array, final String[] array2, final GeometryFactory geometryFactory) {
        try {
            int n = 0;
            for (final String s : (Set<String>)hashMap.keySet()) {
                final ArrayList polygonList;
                final Polygon[] array3 = new Polygon[(polygonList = (ArrayList)hashMap.get(s)).size()];
                polygonList.toArray(array3);
                array[n] = geometryFactory.createMultiPolygon(array3);
                array2[n] = s;
                try {
                    if (!array[n].isEmpty()) {
                        final Geometry union;
                        if ((union = array[n].union()) instanceof Polygon) {
                            array[n] = union.getFactory().createMultiPolygon(new Polygon[] { (Polygon)union });
                        }
                        else {
                            array[n] = (MultiPolygon)union;
                        }
                    }
                }
                catch (Exception ex) {
                    if (DissolveOperation.logger.isDebugEnabled()) {
                        DissolveOperation.logger.debug(new StringBuilder().append("Failed dissolving into ").append(s).append(", trying to merge them individually instead. ").append(ex.getMessage()).toString());
                    }
                    final ArrayList<Polygon> list = new ArrayList<Polygon>();
                    Geometry geometry = (Geometry)polygonList.get(0);
                    for (int i = 1; i < polygonList.size(); ++i) {
                        final Polygon polygon = (Polygon)polygonList.get(i);
                        try {
                            geometry = geometry.union(polygon);
                        }
                        catch (Exception ex2) {
                            if (DissolveOperation.logger.isDebugEnabled()) {
                                DissolveOperation.logger.warn(new StringBuilder().append("Failed dissolving ").append(polygon).append(" into ").append(s).append(", adding as separate outers instead. ").append(ex2.getMessage()).toString());
                            }
                            list.add(polygon);
                        }
                    }
                    if (geometry instanceof Polygon) {
                        list.add((Polygon)geometry);
                        array[n] = geometry.getFactory().createMultiPolygon(list.toArray(new Polygon[list.size()]));
                    }
                    else if (geometry instanceof MultiPolygon) {
                        final MultiPolygon multiPolygon = (MultiPolygon)geometry;
                        for (int j = 0; j < multiPolygon.getNumGeometries(); ++j) {
                            list.add((Polygon)multiPolygon.getGeometryN(j));
                        }
                        array[n] = geometry.getFactory().createMultiPolygon(list.toArray(new Polygon[list.size()]));
                    }
                    else {
                        if (!(geometry instanceof GeometryCollection)) {
                            throw new ServiceException("Can not dissolve polygons, unknown geometric type.");
                        }
                        final GeometryCollection geometryCollection = (GeometryCollection)geometry;
                        for (int k = 0; k < geometryCollection.getNumGeometries(); ++k) {
                            final Geometry geometryN;
                            if ((geometryN = geometryCollection.getGeometryN(k)) instanceof Polygon) {
                                list.add((Polygon)geometryN);
                            }
                        }
                        array[n] = geometry.getFactory().createMultiPolygon(list.toArray(new Polygon[list.size()]));
                    }
                }
                ++n;
            }
        }
        catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }
    
    private OperationResult buildResult(final String[] array, final MultiPolygon[] array2) {
        return new OperationResult(new Dataset("DissolveTable", new String[] { this.dissolveField, this.dissolveField + "_Geometry" }, new ColumnType[] { ColumnType.STRING, ColumnType.POLYGON }, this.dissolveField, new Object[] { array, array2 }));
    }
    
    @Override
    public final OperationResult executeEmpty() {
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
