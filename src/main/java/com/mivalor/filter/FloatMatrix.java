/*
 * Keeps a width-by-height grid of floats in one flat array, row after row, so cell (x, y) is
 * stored at index y * width + x.
 */
package com.mivalor.filter;

/** A two-dimensional array of floats of a fixed size.
 * 
 */
public final class FloatMatrix {
    private final int width;
    private final int height;
    private final float[] data;
    
    public FloatMatrix(int width,int height) {
        this.width = width;
        this.height = height;
        data = new float[width * height];
    }
    
    public final int getWidth() {
        return width;
    }
    public final int getHeight() {
        return height;
    }
    
    public final float get(int x,int y) {
        // With width 4, cell (1, 2) maps to index 2 * 4 + 1 = 9.
        return data[y * width + x];
    }
    
    public final void set(int x,int y,float value) {
        data[y * width + x] = value;
    }
    
    public final void fill(float value) {
        // Rows form the outer loop, so cells are written in array order.
        for (int y=0; y<height; ++y) {
            for (int x=0; x<width; ++x) {
                set(x, y, value);
            }
        }
    }
}
