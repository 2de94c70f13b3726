/*
 * Holds an axis-aligned rectangle with its corners snapped to a 1e-6 grid, kept as the minimum
 * corner plus width and height.
 */
package com.mivalor.areafiltering;

/**
 * Rounded bounds 
 */
public final class Bounds
{
  public final double minX;
  public final double minY;
  public final double width;
  public final double height;
  
  private static double snap(double v)
  {
    // Example: 0.1234567 gives round(123456.7) = 123457, times 1e-6, which is about 0.123457.
    return Math.round(v/1E-6)*1E-6;
  }
  
  public Bounds(double minX, double minY, double maxX, double maxY)
  {
    // Snap all corners to a 1e-6 grid
    this.minX = snap(minX);
    this.minY = snap(minY);
    this.width = snap(maxX)-snap(minX);
    this.height = snap(maxY)-snap(minY);
  }

  public double maxX()
  {
    return minX + width;
  }
  
  public double maxY()
  {
    return minY + height;
  }

}
