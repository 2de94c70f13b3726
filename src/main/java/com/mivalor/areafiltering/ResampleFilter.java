package com.mivalor.areafiltering;

import app.config.xml.ConfigNode;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Downsamples the parent raster. Each output pixel gets the category with the
 * highest weighted vote among the source pixels it covers.
 */
public final class ResampleFilter extends Node
{
  /// Downsample factor. One pixel is generated from resampleFactor*resampleFactor source pixels
  private final int factor;
  
  /// Weight to use in each category when picking a winner
  private final float [] weights = new float[256];
  
  private HashMap weightMap;  
  
  private ResampleFilter(String name, Node parent, int factor, HashMap weightMap)
  {
    super(name, parent);
    this.factor = factor;
    this.weightMap = weightMap;
    Arrays.fill(weights, 1); 
  }

  public ResampleFilter(ConfigNode cfg, Map nodes)
  {
    this(cfg.getStringOr("name", "unnamed"),
         (Node) nodes.get(cfg.getStringOr("input", "_prev_")),
         cfg.getInt("resampleFactor", 2),
         KernelFilter.buildWeights(cfg.getChild("weights")));
    nodes.put(getName(), this);
  }
  
  @Override
  public final Raster createChild(Bounds b, int w, int h, String imageFormat)
  {
    // Resample from a larger image and pick the pixel with the strongest (weighted) weight
    Raster child = getParent().createChild(b, w*factor, h*factor, imageFormat);
    KernelFilter.applyWeights(child, weightMap, weights);
    Raster out = new Raster(child.getWidth()/factor, child.getHeight()/factor, child.palette);
    float [] votes = new float[256];
    for (int y = 0; y < out.getHeight(); y++) {
      for (int x = 0; x < out.getWidth(); x++) {
        int sx = x*factor, sy = y*factor;
        
        // Add weights for each pixel in the kernel
        Arrays.fill(votes, 0.0f);
        float maxScore = 0;
        byte best = 0;
        for (int ky = 0; ky < factor; ky++) {
          for (int kx = 0; kx < factor; kx++) {
            int s = child.get(sx+kx, sy+ky) & 255;
            votes[s] += weights[s];
            if (votes[s] > maxScore) {
              maxScore = votes[s];
              best = (byte) s;
            }
          }
        }
        out.set(x, y, best);
      }
    }
    return out;
  }
}
