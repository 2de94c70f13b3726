package com.mivalor.areafiltering;

import java.util.ArrayList;

/**
 * Receives the geometries read by {@link RaveGeoSource}.
 */
public interface FeatureSink {
	
	/**
	 * Polygons are given as one x array and one y array for each separate part.
	 */
	void drawPolygons(ArrayList<double[]> parts, ArrayList<double[]> ys, String cat);
	
	/**
	 * Lines will be given in x[],y[] arrays
	 */
	void drawPolyline(double[] x, double[] y, double width, String cat);
	
	/**
	 * Points will be given as single x,y coordinates
	 */
	void drawPoint(double x, double y, double width, String cat);

}
