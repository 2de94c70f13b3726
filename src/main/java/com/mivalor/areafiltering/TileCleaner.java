/*
 * Opens a writer per tile category; cleaning throws unless a subclass overrides it.
 */
package com.mivalor.areafiltering;

public abstract class TileCleaner{
    public abstract TileWriter openTile(String category);
	
	public void cleanTile(String category){
		throw new RuntimeException("Can not clean tile "+category);
  	}
}
