/*
 * Receives polygons with outer and inner contours, a color and metadata, then a finish call.
 */
package com.mivalor.areafiltering;

import java.util.ArrayList;

// output renderer for the region
public abstract class TileWriter{
	protected TileWriter(){}

    public abstract void writePolygon(ArrayList outerContours,ArrayList innerContours,
		String color,String metadata);
	
  	public abstract void finish();
}
