/*
 * Pairs each feature of the enclosed dataset with every enclosing feature that one of its polygon
 * parts covers, and returns the pairs as a two-column table of index values. Candidates come from
 * an envelope query on the enclosing dataset, and only those are tested exactly. When a topology
 * error occurs, the test is retried on geometries passed through makeValid.
 */
package com.mivalor.geoanalytics.operations;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.MultiPolygon;
import org.locationtech.jts.geom.TopologyException;

import com.mivalor.areafiltering.GeometryUtil;
import com.mivalor.geoanalytics.data.ReplyException;
import com.mivalor.geoanalytics.datasource.ColumnType;
import com.mivalor.geoanalytics.datasource.Dataset;

public final class WithinOperation extends Operation {

	private Dataset enclosed;
	private Dataset enclosing;
		
	private static Logger logger = Logger.getLogger("com.mivalor.geoanalytics.operations.WithinOperation");
	
	public WithinOperation(QueryContext context) throws ReplyException {
		
		// Exactly two datasets must be present, and both named parameters must resolve to one of
		// them.
		if(context.getDatasets().size() != 2) { 
			throw new ReplyException("The Within operation expect two dataset, got " + context.getDatasets().size() + ".");
		}
		
		String n1 = context.getRequiredParameter("enclosed", "within");
		String n2 = context.getRequiredParameter("enclosing", "within");
		enclosed = context.getDatasets().get(n1);
		
		if(enclosed == null) {
			throw new ReplyException("Missing datasource named " + n1);
		}
		
		enclosing = context.getDatasets().get(n2);
		
		if(enclosing == null) {
			throw new ReplyException("Missing datasource named " + n2);
		}
	}

	@Override
	public final OperationResult execute() {

		List res1 = new ArrayList();
		List res2 = new ArrayList();
		
		if(enclosed != null && enclosing != null) {
			String[] ids1 = enclosed.getIndexValues();
			String[] ids2 = enclosing.getIndexValues();
			Geometry[] geoms1 = enclosed.getGeometries();
			Geometry[] geoms2 = enclosing.getGeometries();

			for(int i = 0; i < geoms1.length; i++) {
				Geometry g1 = geoms1[i];
			
				// The envelope query narrows the exact covers tests to the features whose bounding
				// boxes overlap g1.
				List<Integer> pos2 = enclosing.query(g1.getEnvelopeInternal());
				
				for(Integer n2 : pos2) {
					// Requires every enclosing geometry to be a MultiPolygon; any other type
					// throws ClassCastException.
					MultiPolygon g2Multi = (MultiPolygon) geoms2[n2];
					for(int m2 = 0; m2 < g2Multi.getNumGeometries(); m2 ++) {
						Geometry g2 = g2Multi.getGeometryN(m2);
						boolean covers;
						try {
							// covers also accepts geometries that touch the boundary, so a point
							// lying on a polygon's edge still counts as enclosed.
							covers = g2.covers(g1);
						} catch(TopologyException e) {
							logger.trace("Error when trying to calculate within, retrying.");
							covers = GeometryUtil.makeValid(g2).covers(GeometryUtil.makeValid(g1));
						}			
						if(covers) {
							res1.add(ids1[i]);
							res2.add(ids2[n2]);
							// Stops after the first covering part, so a matched enclosing feature
							// adds at most one pair here.
							break;
						}	
					}	
				}
			}
		}
		
		return createResult(res1, res2);

	}
	
	private OperationResult createResult(List res1, List res2) {

		String name0 = enclosed.getIndexColumnName();
		String name1 = enclosing.getIndexColumnName();
		
		// Equal index column names are prefixed with their dataset names, so "id" in Shops and in
		// Regions becomes "Shops.id" and "Regions.id".
		if(name0.equals(name1)) {
			name0 = enclosed.getName()+"."+name0;
			name1 = enclosing.getName()+"."+name1;
		}
		
		String[] names = new String[] {name0, name1};
		ColumnType[] types = new ColumnType[] {ColumnType.STRING, ColumnType.STRING};

		Dataset dataset = new Dataset("WithinAssociations", names, types, names[0], new Object[] {res1, res2});
		
		return new OperationResult(dataset);
	}

	@Override
	public final OperationResult executeEmpty() {
		// Gives the same two columns with no rows.
		return createResult(new ArrayList(), new ArrayList());
	}
}
