package com.mivalor.areafiltering;

/**
 * Represents a uniform raster in which each cell holds a byte label that
 * refers to the palette.
 */
public final class Raster {

	private final int width, height;
	private final byte data[];
	public final GeometryUtil palette;
	
	public Raster(int width, int height, GeometryUtil palette) {
		this.width = width;
		this.height = height;
		data = new byte[width * height];
		this.palette = palette == null ? new GeometryUtil() : palette;
	}
	
	public final int getWidth() { return width; }
	public final int getHeight() { return height; }
	public final byte get(int x, int y) {
		return data[y * width + x];
	}
	public final void set(int x, int y, byte data) {
		this.data[y * width + x] = data;
	}
	
	/**
	 * Sets every cell to the given label.
	 */
	public final void fill(byte label) {
		for (int y = 0 ; y < height ; y ++)
			for (int x = 0 ; x < width ; x ++)
				set(x, y, label);
	}
	
	/**
	 * Overwrites the content of this matrix with the contents of
	 * given raster, starting at cell (1,1).
	 */
	public final void paste(int x, int y, Raster r) {
		for (int y2 = 0 ; y2 < r.height ; y2 ++)
			for (int x2 = 0 ; x2 < r.width ; x2 ++)
				set(x2 + 1, y2 + 1, r.get(x2, y2));
	}
}
