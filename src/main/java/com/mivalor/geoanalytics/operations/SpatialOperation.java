package com.mivalor.geoanalytics.operations;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.ArrayUtils;
import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.TopologyException;

import com.mivalor.areafiltering.GeometryUtil;
import com.mivalor.geoanalytics.data.ServiceException;
import com.mivalor.geoanalytics.datasource.ColumnType;
import com.mivalor.geoanalytics.datasource.Dataset;

/**
 * Superclass for spatial operations. A SpatialOperation is invoked
 * on one or two datasets, always in the context of a target dataset.
 */
public abstract class SpatialOperation extends Operation {

	// Input datasets
	private Dataset dataset1;
	protected Dataset dataset2;

	// The current column names
	private List requestedColumns;
	
	// Indicate if the operation involves two polygon datasets
	private boolean bothPolygons;

	// Indicate if there are two datasets for the operation case. If there is
	// only one, the dataset will be used the "other" dataset in the output.
	protected boolean twoDatasets;

	// Indicate which polygon output columns to include in the result 
	// dataset:
	protected boolean includeFirstOverlap;
	protected boolean includeSecondOverlap;
		
	// The following are output buffers that will be written to the result 
	// datasets:
	
	// Id of the intersecting/associated feature in dataset 1
	protected List ids;
	
	// Id of the matching feature in dataset 2
	protected List names;
	
	// Relative area intersection amount for first dataset
	protected List relativeOverlapsFirst;
	
	// Relative area intersection amount for second dataset
	protected List relativeOverlapsSecond;
		
	/**
	 * @param context The query context
	 * @throws ServiceException if a named dataset is missing
	 */
	public SpatialOperation(QueryContext context) throws ServiceException {
		
		// Any dataset count other than one or two is rejected before parameters are read.
		switch(context.getDatasets().size()) {
		case 1: twoDatasets = false; break;
		case 2: twoDatasets = true; break;
		default: { 
			throw new QueryException("Operation requires either one or two datasets, got " + context.getDatasets().size() + ".");
			}
		}
		
		String n1 = context.getRequiredParameter("dataset1", defaultDatasetName());
		
		dataset1 = context.getDatasets().get(n1);
		
		if(dataset1 == null) {
			throw new ServiceException("Missing datasource named " + n1);
		}
		
		// If there is only one dataset, use it for the "right hand side" of
		// the operation
		if(twoDatasets) {
			String n2 = context.getRequiredParameter("dataset2", defaultDatasetName());
			dataset2 = context.getDatasets().get(n2);
			if(dataset2 == null) {
				throw new ServiceException("Missing datasource named " + n2);
			}
		} else {
			// With one dataset the operation pairs the dataset with itself, and the second side's
			// output columns get an "Other_" prefix.
			dataset2 = dataset1;
		}
		
		// See if both datasets consist of polygons
 		boolean isPolygon1 = dataset1.getColumnType(dataset1.getGeometryIndex()) == ColumnType.POLYGON;
 		boolean isPolygon2 = dataset2.getColumnType(dataset2.getGeometryIndex()) == ColumnType.POLYGON;
 		bothPolygons = isPolygon1 && isPolygon2;
		requestedColumns = context.getSelection().getColumnNames();
    
		// Overlap columns exist only for polygon-to-polygon operations. An empty selection means
		// every column, so both overlap columns are then included.
		if(bothPolygons) { // Needs relative overlap?
			includeFirstOverlap = requestedColumns.isEmpty() || requestedColumns.contains(dataset1.getName() + "_RelativeOverlap");
			includeSecondOverlap = requestedColumns.isEmpty() || requestedColumns.contains((twoDatasets ? "" : "Other_") + dataset2.getName() + "_RelativeOverlap");
		} else {
			includeFirstOverlap = false;
			includeSecondOverlap = false;
		}
	}
  	
	/**
	 * Processes one feature.
	 * 
	 * @param index The index of the current feature in dataset 1
	 * 
	 * @param geom The geometry of the current feature in dataset 1
	 * 
	 * @param id The index value of the current feature in dataset 1
	 * 
	 * @param matches List returned from dataset2.query(...), a list of indices of all 
	 * features in dataset 2 with envelopes that matches the envelope for the current
	 * feature in dataset 1.
	 */
	public abstract void processFeature(int index, Geometry geom, String id, List matches);
	
	/**
	 * Returns the operation name passed along when reading the required
	 * dataset parameters.
	 */
	public abstract String defaultDatasetName();
	
	/**
	 * Intersects g1 with g2, retrying with a "makeValid" wrapper if the
	 * intersection fails with a topology error.
	 */
	protected static Geometry intersectGeometries(Geometry g1, Geometry g2) {
		Geometry geometry;

		try {
			geometry = g1.intersection(g2);
		} catch(TopologyException e) {
			// The retry on repaired geometries is not guarded, so a second TopologyException
			// propagates to the caller.
			geometry = GeometryUtil.makeValid(g1).intersection(GeometryUtil.makeValid(g2));
		}
		return geometry;
	}
	
	@Override
	public final OperationResult execute() {
		// Buffers are recreated on each call, so running again does not accumulate rows. Overlap
		// lists stay null when their column is not included.
		ids = new ArrayList();
		names = new ArrayList();
		if(includeFirstOverlap) { relativeOverlapsFirst = new ArrayList(); }
		if(includeSecondOverlap) { relativeOverlapsSecond = new ArrayList(); }  		
		
		int rowCount = dataset1.getRowCount();
		for(int i = 0; i < rowCount; i++) {
		
			String id = dataset1.getIndexValues()[i]; 

			Geometry geom1 = dataset1.getGeometries()[i];
			Envelope env1 = geom1.getEnvelopeInternal();
			// This is an envelope match only; processFeature does any exact geometry test on the
			// candidates.
			List pos2 = dataset2.query(env1);
		
			// Process the two geometries
			processFeature(i, geom1, id, pos2);
		}
		
		return buildResult();
	}

	@Override
	public final OperationResult executeEmpty() {
		ids = new ArrayList();
		names = new ArrayList();
		// Both overlap lists are allocated here, but buildResultValues adds them only when their
		// include flag is set.
		relativeOverlapsFirst = new ArrayList();
		relativeOverlapsSecond = new ArrayList();
		return buildResult();
	}

	private OperationResult buildResult() {
		
		// Generate result - the names of the columns depends on whether
		// the operation involves two input "sides" or not.
		String name0 = dataset1.getIndexColumnName();
		String name1 = twoDatasets ? dataset2.getIndexColumnName() : ("Other_"+dataset2.getIndexColumnName());

		// Clashing index column names get dataset prefixes, so "id" in datasets A and B becomes
		// "A.id" and "B.id". In the one-dataset case the "Other_" prefix already keeps them apart.
		if(name0.equals(name1)) {
			name0 = dataset1.getName()+"."+name0;
			name1 = dataset2.getName()+"."+name1;
		}
		
		// Key column relating the two datasets
		String relationKey = dataset1.getName() + "_" + (twoDatasets?"":"Other_") + dataset2.getName() + "_RelationKey";

		// Names and types are built in the same order under the same conditions, so entry i of
		// each describes the same column.
		ArrayList<String> nameList = new ArrayList<>();
		nameList.add(relationKey);
		nameList.add(name0);
		nameList.add(name1);
		
		if(includeFirstOverlap) nameList.add(dataset1.getName() + "_RelativeOverlap");
		if(includeSecondOverlap) nameList.add((twoDatasets?"":"Other_")+dataset2.getName() + "_RelativeOverlap");	

		String[] names = nameList.toArray(ArrayUtils.EMPTY_STRING_ARRAY);

		ArrayList<ColumnType> typeList = new ArrayList<>();
		typeList.add(ColumnType.INT);
		typeList.add(ColumnType.STRING);
		typeList.add(ColumnType.STRING);
		if(includeFirstOverlap) typeList.add(ColumnType.NUMBER);
		if(includeSecondOverlap) typeList.add(ColumnType.NUMBER);
		
		ColumnType[] types = typeList.toArray(new ColumnType[]{});

		Object[] values = buildResultValues();
		
		Dataset d = new Dataset("IntersectsTable", names, types, name0, values);
		
		return new OperationResult(d);
	}
	
	/**
	 * Value columns are added in the same order as the names in buildResult.
	 */
	private Object[] buildResultValues() {

		ArrayList values = new ArrayList();

		// The relation key is the row position 0..n-1 with n = ids.size(). Subclasses therefore
		// append to ids and names together so the columns stay the same length.
		List keys = new ArrayList(ids.size());
		for(int i = 0; i < ids.size(); i++) {
			keys.add(Integer.valueOf(i));
		}
		
		// The key column in the output table
		values.add(keys);
		
		// The index column in the first dataset
		values.add(ids.toArray(ArrayUtils.EMPTY_STRING_ARRAY));
		
		// The index column in the second dataset
		values.add(names.toArray(ArrayUtils.EMPTY_STRING_ARRAY));
	
		// Polygon operations include relative overlap values
		if(includeFirstOverlap) {
			values.add(relativeOverlapsFirst);
		}
		if(includeSecondOverlap) {
			values.add(relativeOverlapsSecond);
		}

		return values.toArray(ArrayUtils.EMPTY_OBJECT_ARRAY);
	}
}
