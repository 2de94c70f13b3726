package com.mivalor.areafiltering;

import app.config.xml.ConfigNode;
import java.util.Map;

/**
 * Maps one category -> another category. For 256 pixel languages 
 */
public final class ReclassifyFilter extends Node
{
  /// Reclassifiying lookup table. Palette index -> Palette index
  final private byte [] lookup = new byte[256];
  
  final private String [] categoryMap;
  
  /// Category for non listed categories
  private String defaultOut = "";
   
   /**
   <Reclassify name="myname" input="inname">
     <map cat="cat1" catOut="new1" />
     ...
   </Reclassify>     
   */
   public ReclassifyFilter(ConfigNode cfg, Map nodes)
   {
     super(cfg.getStringOr("name", "unnamed"), (Node) nodes.get(cfg.getStringOr("input", "_prev_")));
        
     nodes.put(getName(), this);
     defaultOut = cfg.getStringOr("defaultOut", "");
     ConfigNode[] maps = cfg.getChildrenNamed("map");
     categoryMap = new String[maps.length*2];
     for (int i = 0; i < maps.length; i++) {
       ConfigNode n = maps[i];
       categoryMap[i*2+0] = n.getString("cat");
       categoryMap[i*2+1] = n.getString("catOut");
     }
   }
   
   @Override
   public final Raster createChild(Bounds bounds, int w, int h, String imageFormat)
   {
     Raster source;
     try {
       source = getParent().createChild(bounds, w, h, imageFormat);
     } catch (FilterException ex) {
       
       // mapping straight to one output category?
       String outCat = null;
       String errStr = ex.message;
       int x;
       for (x = 0; x < categoryMap.length/2; x++) {
         if (errStr.equals(categoryMap[x*2])) {
           outCat = categoryMap[x*2+1];
           break;
         }
       }
       if (x >= categoryMap.length/2) {
         outCat = defaultOut;
       }
       System.out.println("ReclassifyFilter "+getName()+" quick skipping: "+ex.message+" -> "+outCat);
       throw new FilterException(outCat);
     }
     
     Raster out;
     
     out = new Raster(w, h, null);
       
     // Convert each required category
     buildLookup(source.palette, out.palette);

     // Change each pixel in out buffer to match new classification
     for (int y = 0; y < h; y++) {
       for (int x = 0; x < w; x++) {
         out.set(x, y, lookup[source.get(x, y) & 255]);
       }
     }
          
     return out;
   }
   
   private void buildLookup(GeometryUtil in, GeometryUtil out)
   {
     // default
     int defaultIdx = out.intern(defaultOut);
     for (int i = 0; i < 256; i++) lookup[i] = (byte) defaultIdx;
            
     // set the wanted mappings
     int idx;
     for (int i = 0; i < categoryMap.length/2; i++) {
       if ((idx=in.indexOf(categoryMap[i*2+0])) != Integer.MAX_VALUE) {
         int outIdx = out.intern(categoryMap[i*2+1]);
         lookup[idx] = (byte) outIdx;
       }
     }         
   }  
}
