/*
 * Renders map features into a grayscale image for one tile and converts it into a category raster.
 * createChild fills the image with the default category, stores the tile bounds and scale, then
 * runs each reader, which calls back into drawPolygons, drawPolyline or drawPoint with this object
 * as the sink. Those callbacks share the graphics context, the category interner and the bounds
 * fields, so they only work during a createChild call. Each category is interned to an index that
 * is painted as an equal-RGB gray, so the low byte of each pixel later yields the index.
 */
package com.mivalor.areafiltering;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Map;

import app.config.xml.ConfigException;
import app.config.xml.ConfigNode;
import org.apache.log4j.Logger;

// Source rendering the features of its readers into a category raster
public final class RasterSource extends Node implements FeatureSink{
	private Handler[] readers;
	private Graphics g;
	private GeometryUtil colors;
	/**
	 * Category painted over the whole tile before any feature is drawn; also the starting value of
	 * category.
	 */
	private String defaultCategory="-void-";
	private double xmin,ymin,xmax,ymax,xScale,yScale;
	private boolean quickSkip=false;	// category "no category" means multiple categories detected
	private String category="no category";
	private int polygonCount=0,polylineCount=0,pointCount=0;
	private static final Logger logger = Logger.getLogger("com.mivalor.areafiltering.Source");
	
	/**
	 * Registers itself in nodes under its name, then builds one reader per child element; a child
	 * other than SQLReader or RaveGeoReader aborts with ConfigException.
	 */
	public RasterSource(ConfigNode node,Map nodes) throws ConfigException{
		super(node.getStringOr("name","unnamed"),null);
		nodes.put(getName(),this);
		defaultCategory=node.getStringOr("defaultCategory",defaultCategory);
		quickSkip=node.getBoolean("quickSkip",quickSkip);
		
		ConfigNode[] children=node.getChildren();
		readers=new Handler[children.length];
   		int index=0;
		for(ConfigNode child:children){
			readers[index]=child.getName().equals("SQLReader")?new SpatialReader(child):
      			child.getName().equals("RaveGeoReader")?new RaveGeoSource(child):
      			null;
			
			if(readers[index]==null)throw new ConfigException("Unknown reader in source, "+child.getName());
     		index++;
		}
  	}
	
	/**
	 * Builds a source directly from readers that are already constructed, with no configuration
	 * parsing.
	 */
	public RasterSource(String name,String defaultCategory, boolean quickSkip,
	Handler[] readers){
		super(name,null);
		this.defaultCategory=defaultCategory;
		this.quickSkip=quickSkip;
		this.readers=readers;
	}
	
	@Override
	public Raster createChild(Bounds bounds,int width,int height,String category1) throws FilterException{
		BufferedImage bufferedImage=new BufferedImage(width,height,
			BufferedImage.TYPE_INT_RGB);
    	g=bufferedImage.getGraphics();
		colors=new GeometryUtil();
		int defaultIndex=colors.intern(defaultCategory);
		// Color rejects components outside 0..255, so an interned index above 255 throws
		// IllegalArgumentException.
		g.setColor(new Color(defaultIndex,defaultIndex,defaultIndex));
		g.fillRect(0,0,width,height);
		category=defaultCategory;

		xmin=bounds.minX;
		ymin=bounds.minY;
		xmax=bounds.maxX();
		ymax=bounds.maxY();
		xScale=width/bounds.width;
		yScale=height/bounds.height;
		
		long t2=System.currentTimeMillis();
		polygonCount=0;
		for(Handler reader1:readers) reader1.process(bounds,this);
		
		// сработал фильтр...
		if(quickSkip && category!="no category")
		throw new FilterException(category);
		
		// Reset here, so the logged time covers only the raster conversion.
		t2=System.currentTimeMillis();
		Raster raster=toRaster(bufferedImage,width,height);
		g=null;
		colors=null;
		
		logger.trace("Made raster after reading in "+(System.currentTimeMillis()-t2)+"ms");
		return raster;
	}
	
	/**
	 * True only when the tile lies inside ring 0 and every later ring lies inside the tile.
	 */
	private boolean isRegionSafe(ArrayList xss,ArrayList yss){
		// the tile is checked against the outer ring (index 0), then against every inner ring
		if(GeometryUtil.isRectInsidePolygon(xmin,ymin,xmax,ymax,(double[])xss.get(0),(double[])yss.get(0))){
			for(int i=1;i<xss.size();i++)
			if(!GeometryUtil.isPolygonInsideRect(xmin,ymin,xmax,ymax,(double[])xss.get(i),(double[])yss.get(i)))return false;
			return true;
		}
		return false;
	}
	
	@Override
	public void drawPolygons(ArrayList innerContours,ArrayList outerContours,String category1){
		if(GeometryUtil.isPolygonInsideRect(xmin,ymin,xmax,ymax,(double[])innerContours.get(0),
			(double[])outerContours.get(0)))return;
		// Any drawn polygon resets category, and it keeps category1 only when isRegionSafe passes.
		category="no category";
		if(isRegionSafe(innerContours,outerContours))category=category1;
		polygonCount++;

		int categoryIndex=colors.intern(category1);
		g.setColor(new Color(categoryIndex,categoryIndex,categoryIndex));
		// Starts at the ring count to reserve the tail of first points, then adds each ring's
		// length plus one for each open ring. Two open rings of 4 points give 2+4+1+4+1=12.
		int totalPoints=innerContours.size();
		for(int i=0;i<innerContours.size();i++){
			double[] xs1=(double[])innerContours.get(i);
			double[] ys1=(double[])outerContours.get(i);
			totalPoints+=xs1.length;
			if(xs1[0]!=xs1[xs1.length-1] || ys1[0]!=ys1[ys1.length-1])totalPoints++;
		}
		int[] xpoints=new int[totalPoints];
		int[] ypoints=new int[totalPoints];
		int pointIndex=0;
		
		// each ring is closed in place; the first points of the rings are also stored
		// at the end of the arrays in reverse order
		for(int i=0;i<innerContours.size();i++){
			double[] xs1=(double[])innerContours.get(i);
			double[] ys1=(double[])outerContours.get(i);
			int firstPointIndex=pointIndex;
			
			for(int j=0;j<xs1.length;j++){
				xpoints[pointIndex]=(int)Math.round((xs1[j]-xmin)*xScale);
				ypoints[pointIndex]=(int)Math.round((ys1[j]-ymin)*yScale);
				pointIndex++;
			}
			if(xs1[0]!=xs1[xs1.length-1] || ys1[0]!=ys1[ys1.length-1]){
				xpoints[pointIndex]=xpoints[firstPointIndex];
				ypoints[pointIndex]=ypoints[firstPointIndex];
				pointIndex++;
			}
			// With the 12-point example, ring 0 fills 0..4, ring 1 fills 5..9, index 11 gets ring
			// 0's first point and index 10 gets ring 1's.
			xpoints[xpoints.length-1-i]=xpoints[firstPointIndex];
			ypoints[ypoints.length-1-i]=ypoints[firstPointIndex];
		}
		
		g.fillPolygon(xpoints,ypoints,totalPoints);
	}
	
	@Override
	public void drawPolyline(double[] xs1,double[] ys1,double lineWidth,String category1){
		category="no category";
		polylineCount++;
		int categoryIndex=colors.intern(category1);
		g.setColor(new Color(categoryIndex,categoryIndex,categoryIndex));
		
		int[] xpoints=new int[xs1.length];
		int[] ypoints=new int[xs1.length];
		for(int i=0;i<xs1.length;i++){
			xpoints[i]=(int)Math.round((xs1[i]-xmin)*xScale);
			ypoints[i]=(int)Math.round((ys1[i]-ymin)*yScale);
  		}
		// lineWidth is doubled into a stroke width: lineWidth 3 with yScale 0.5 gives (int)3.5 = 3
		// pixels.
		int pixelWidth=(int)(lineWidth*2*yScale+0.5);
		((Graphics2D)g).setStroke(new BasicStroke(pixelWidth,BasicStroke.CAP_ROUND,BasicStroke.JOIN_ROUND));
		g.drawPolyline(xpoints,ypoints,ypoints.length);
  	}
	
	@Override
	public void drawPoint(double x,double y,double lineWidth,String category1){
		// Points outside the tile bounds are dropped before they touch category or the counter.
		if(x<xmin || y<ymin || x>xmax || y>ymax)return;
		category="no category";
		pointCount++;
		int xp=(int)Math.round((x-xmin)*xScale);
		int yp=(int)Math.round((y-ymin)*yScale);
		int pixelWidth=(int)(lineWidth*2*yScale+0.5);
		((Graphics2D)g).setStroke(new BasicStroke(pixelWidth,BasicStroke.CAP_ROUND,BasicStroke.JOIN_ROUND));
		// A zero-length polyline drawn with round caps paints a dot whose diameter is the stroke
		// width.
		int[] xs1={xp,xp};
		int[] ys1={yp,yp};
  		int categoryIndex=colors.intern(category1);
		g.setColor(new Color(categoryIndex,categoryIndex,categoryIndex));
		g.drawPolyline(xs1,ys1,2);
	}
	
	/**
	 * The byte cast keeps the low 8 bits, the blue channel, which equals the interned index
	 * because every color is painted with equal components.
	 */
	private Raster toRaster (BufferedImage image,int w,int h){
		int[] pixels=new int[w*h];
		image.getRGB (0,0,w,h,pixels,0,w);

		Raster map=new Raster(w,h,colors);
		for(int y=0;y<h;y++)
     		for(int x=0;x<w;x++)
			map.set(x,y,(byte)pixels[x+y*w]);

		return map;
	}
}
