/*
 * Builds a new dataset whose geometry column holds transformed copies of the source geometries,
 * while every other column keeps the values read from the source. execute gathers the column
 * metadata and values, picks an array type matching the geometry column, and has
 * transformGeometries fill it before assembling the result.
 */
package com.mivalor.geoanalytics.operations;

import org.locationtech.jts.geom.CoordinateFilter;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.MultiLineString;
import org.locationtech.jts.geom.MultiPolygon;
import org.locationtech.jts.geom.Point;

import com.mivalor.geoanalytics.datasource.ColumnType;
import com.mivalor.geoanalytics.datasource.Dataset;
import com.mivalor.geoanalytics.datasource.DatasetException;

public final class TransformOperation extends Operation {

	private Dataset dataset;
	private CoordinateFilter filter;
	
	public TransformOperation(Dataset dataset, CoordinateFilter filter) {
		this.dataset = dataset;
		this.filter = filter;
	}
	
	@Override
	public final OperationResult execute() throws DatasetException {
		
		String[] names = dataset.getColumnNames();
		ColumnType[] types = dataset.getColumnTypes();
		String datasetName = dataset.getName();
		
		Object[] values = new Object[dataset.getColumnCount()];
		
		// Each column is fetched with the accessor for its type; the geometry column's entry is
		// replaced further down.
		for(int i = 0; i < dataset.getColumnCount(); i++) {
			ColumnType t = dataset.getColumnType(i);
			if(t == ColumnType.BOOLEAN) values[i] = dataset.getBooleanColumn(i);
			else if(t == ColumnType.INT) values[i] = dataset.getIntColumn(i);
			else if(t == ColumnType.NUMBER) values[i] = dataset.getNumberColumn(i);
			else values[i] = dataset.getObjectColumn(i);
		}
		
		String indexName = dataset.getIndexColumnName();
		
		int geomIndex = dataset.getGeometryIndex();
		Geometry[] referenceGeoms = dataset.getGeometries();
		
		Geometry[] geoms;
		// The array's element type follows the geometry column type, and any other column type is
		// rejected.
		if(types[geomIndex].equals(ColumnType.POINT)) {
			geoms = new Point[referenceGeoms.length];
		} else if(types[geomIndex].equals(ColumnType.LINE)) {
			geoms = new MultiLineString[referenceGeoms.length];
		} else if(types[geomIndex].equals(ColumnType.POLYGON)) {
			geoms = new MultiPolygon[referenceGeoms.length];
		} else {
			throw new DatasetException("The geometry objects in the dataset " + 
					dataset.getName() + 
					" must be of the type Point, Line, or Polygon. It is " +
					types[geomIndex]);
		}
		
		values[geomIndex] = transformGeometries(referenceGeoms, geoms);
		
		Dataset ds = new Dataset(datasetName, names, types, indexName, values);
		
		return new OperationResult(ds);
	}

	private Geometry[] transformGeometries(Geometry[] referenceGeoms, Geometry[] geoms) {
		
		for(int i = 0; i < referenceGeoms.length; i++) {
			// Working on a copy keeps the filter from altering the source dataset's geometries.
			Geometry g = referenceGeoms[i].copy();
			g.apply(filter);
			// The filter changes coordinates in place, so JTS must be told to drop cached data
			// such as the envelope.
			g.geometryChanged();
			geoms[i] = g;
		}
		
		return geoms;
	}

	@Override
	public final OperationResult executeEmpty() {
		// No empty-input result is produced; callers receive null.
		return null;
	}

}
