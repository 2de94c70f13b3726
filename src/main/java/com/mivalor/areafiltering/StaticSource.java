/*
 * Builds one fixed raster from a config node's text, one character per cell, and hands back that
 * same raster for every tile request. The constructor registers the node by name in the shared
 * map. Text rows are read top-down but stored from the highest y downward.
 */
package com.mivalor.areafiltering;

import java.util.Map;

import app.config.xml.ConfigException;
import app.config.xml.ConfigNode;

public final class StaticSource extends Node{
	private Raster raster;

	public StaticSource(ConfigNode node,Map nodes) throws ConfigException{
		super(node.getStringOr("name","unnamed"),null);
		nodes.put(getName(),this);

		// read category codes, one character per cell, from the node text
		String text=node.getText();
		String[] rows=text.split("\n");
		int rowCount=0,bytesPerRow=0;
		// The first pass only counts non-blank rows and checks that all of them have the same
		// width.
		for(String row1:rows){
			row1=row1.trim();
			if(row1.length()>0){
				rowCount++;
				if(bytesPerRow>0 && row1.length()!=bytesPerRow)
				throw new ConfigException("All rows must have same length in StaticSource "+getName());
				bytesPerRow=row1.length();
			}
		}
		Raster raster=new Raster(bytesPerRow,rowCount,null);
		GeometryUtil colors=raster.palette;
   		// Starts at the top raster row, so the first text line lands at the highest y.
   		int rowIndex=rowCount-1;
		
		for(String row1:rows){
			row1=row1.trim();
			if(row1.length()>0){
				for(int x=0;x<bytesPerRow;x++){
					// Each character is stored as the byte of the index that intern returns for
					// it.
					int codeIndex=colors.intern(row1.charAt(x)+"");
					raster.set(x,rowIndex,(byte)codeIndex);
				}
				rowIndex--;
			}
      	}
		this.raster=raster;
  	}
  
	@Override
	public Raster createChild(Bounds bounds,int w,int h,String category1){
		// Bounds, size and category are ignored.
		return raster;
	}
}
