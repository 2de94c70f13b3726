package com.mivalor.areafiltering;

import java.util.ArrayList;

import app.config.xml.ConfigException;
import app.config.xml.ConfigNode;
import ravegeo.ClassObject;
import ravegeo.DataObject;
import ravegeo.GeoDatabase;
import ravegeo.GeoDataset;
import ravegeo.GeoIterator;
import ravegeo.GeoObject;
import ravegeo.IntArray;
import ravegeo.PointArray;

/**
 * A data handler that handles data in the RaveGeo format. Points, lines and
 * polygons are passed on to the {@link FeatureSink}.
 * <p/>
 * The category property allows selecting attributes of objects for calculating
 * the eventual class of a pixel. It is inteded to be used for those parts that
 * where a relation between the class and a some value in an attribute is 
 * modeled. If this parameter is not set, the generated category string will
 * be "data". Supported types are String, enumeration, and primitive values.
 * <h4>Configuration</h4>
 * <ul>
 * <li>database<br/>
 * 		Godbase connection string.</li>
 * <li>dataset (string)<br/>
 *      Name of the dataset from which the datasets are read.
 * </li>
 * <li>key (optional string)<br/>
 *      Password or other key used to open the dataset.
 * </li>
 * <li>class (string)<br/>
 *      The class of the objects to open.
 * </li>
 * <li>level (optional int)<br/>
 *      Generalization level.
 * </li>
 * <li>categoryAttribute (optional string)<br/>
 *      Name of the attribute to use for the category.
 * </li>
 * <li>lineRadius (optional float)<br/>
 *      The radius used for modeling lines in this dataset.
 * </li>
 * <li>pointRadius (optional float)<br/>
 *      The radius used for modeling points in this dataset.
 * </li>
 * </ul>
 */
public final class RaveGeoSource extends Handler {
	
	private final String database, dataset, key, categoryAttribute, className;
	private final int level;
	private final double lineRadius;
	private final double pointRadius;
	 
	public RaveGeoSource(ConfigNode cfg) {
		database = cfg.getString("database");
		dataset = cfg.getString("dataset");
		key = cfg.getStringOr("key", "");
		className = cfg.getString("class");
		level = cfg.getInt("level", 0);
		categoryAttribute = cfg.getStringOr("categoryAttribute", "");
		lineRadius = cfg.getDouble("lineRadius", 0);
		pointRadius = cfg.getDouble("pointRadius", 0);
	}
	
	public final void process(Bounds aoi, FeatureSink to) {
		try {
			
			// Open database etc.
		 	long start = System.currentTimeMillis();
		 	GeoDatabase godb = GeoDatabase.create(database, key);
		 	GeoDataset ds = godb.getDataset(dataset);
		 	double multiplierX = ds.getFactor(0), multiplierY = ds.getFactor(1);
		 	
		 	// Build iterator over dataset
		 	int[] lo = new int[] { 
		 			(int) Math.round(aoi.minX / multiplierX), 
		 			(int) Math.round(aoi.minY / multiplierY) };
		 	int[] hi = new int[] { 
		 			(int) Math.round(aoi.maxX() / multiplierX), 
		 			(int) Math.round(aoi.maxY() / multiplierY) };
		 	GeoIterator gi = ds.getIterator(className, lo, hi, level);
		 	
		 	// Iterate over objects
		 	GeoObject go = gi.createGeoObject();
		 	int xyResult[] = new int[2];
		 	PointArray pointGeometry = new PointArray();
		 	IntArray partLengths = new IntArray();
		 	ArrayList xPoints = new ArrayList(), yPoints = new ArrayList();
		 	int objects = 0;
		 	short categoryIndex = Short.MAX_VALUE;
		 	if (categoryAttribute.length() > 0)
		 		categoryIndex =
		 			ds.classObjectByName(className).getAttributeId(categoryAttribute);
		 	while (gi.next(go)) {
		 		objects ++;
		 		
		 		// The category string
		 		String itemCategory;
		 		if (categoryIndex == Short.MAX_VALUE)
		 			itemCategory = "data";
		 		else {
		 			DataObject categorySubobject = go.getSubobject(categoryIndex);
		 			ClassObject categoryClass = categorySubobject.getClassObject();
		 			if (categoryClass.isString())
		 				itemCategory = '"' + categorySubobject.getString().replace('\n', ' ') + '"';
		 			else if (categoryClass.isEnumeration())
		 				itemCategory = '"' + categorySubobject.getEnumerationString() + '"';
		 			else if (categoryClass.isArray())
		 				itemCategory = "[]";
		 			else if (categoryClass.isPrimitive())
		 				switch(categoryClass.getPrimitiveType()) {
		 				case 0: itemCategory = Integer.toString(categorySubobject.getInt()); break;
		 				case 4: itemCategory = Byte.toString(categorySubobject.getByte()); break;
		 				case 6: itemCategory = categorySubobject.getBoolean() ? "true" : "false"; break;
		 				case 9: itemCategory = Float.toString(categorySubobject.getFloat()); break;
		 				case 10: itemCategory = Double.toString(categorySubobject.getDouble()); break;
		 				case 11: itemCategory = "<>"; break;
		 				case 2: itemCategory = Short.toString(categorySubobject.getShort()); break;
		 				default: itemCategory = "Unknown type";
		 				}
		 			else
		 				itemCategory = "unknown";
		 		}
		 		
		 		// Parse object class
		 		int classType = go.getClassObject().getBaseType(); 
		 		switch(classType) {
		 		// Polygons
		 		case 6:
		 		case 9:
		 			go.complexGeometry(pointGeometry, partLengths);
		 			xPoints.clear();
		 			yPoints.clear();
		 			for (int i = 0 ; i < partLengths.size() ; i ++) {
		 				int firstVertex = i == 0 ? 0 : partLengths.get(i-1), 
		 					lastVertex = partLengths.get(i);
		 				xPoints.add(projectRange(pointGeometry, firstVertex, lastVertex, 0, multiplierX));
		 				yPoints.add(projectRange(pointGeometry, firstVertex, lastVertex, 1, multiplierY));
		 			}
		 			to.drawPolygons(xPoints, yPoints, itemCategory);
		 			break;
		 			
		 		// Lines
		 		case 2:
		 		case 5:
		 		case 8:
		 			// Model its size as the defined radius
		 			go.lineGeometry(pointGeometry);
		 			to.drawPolyline(projectAll(pointGeometry, 0, multiplierX), 
		 					projectAll(pointGeometry, 1, multiplierY),
		 					lineRadius, 
		 					itemCategory);
		 			break;
		 			
		 		// Points
		 		case 1:
		 		case 4:
		 		case 7:
		 			// Model its size as the defined radius
		 			go.pointGeometry(xyResult);
		 			to.drawPoint(xyResult[0] * multiplierX, xyResult[1] * multiplierY,
		 					pointRadius, itemCategory);
		 			break;
		 		}
		 	}
		 	System.out.println("Loaded " + objects + " objects from RaveGeo dataset " + 
		 			dataset + " in " + (System.currentTimeMillis() - start) + "ms");
		} catch(ConfigException e) { throw new RuntimeException(e); } 
	}
	
	private static double[] projectRange(PointArray pa, int first, int last, 
			int coordinate, double multiplier) {
		double 
			result[] = new double[last - first]; 
		for (int i = 0 ; i < last - first ; i ++)
			result[i] = pa.get(coordinate, first + i) * multiplier;
		return result;
	}
	
	private double[] projectAll(PointArray pa, int coordinate, double multiplier) {
		return projectRange(pa, 0, pa.size(), coordinate, multiplier);
	}

}
