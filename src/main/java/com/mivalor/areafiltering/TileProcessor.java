/*
 * Divides a configured rectangle into a grid of tiles and asks the source node to produce each one
 * from its bounds, pixel size and a name made from its column and row. Tiles run one after another
 * through processAll, or from several threads through run, which share a JobCounter for tile ids.
 * When the source reports too many categories, the tile is split into ever finer sub-tiles.
 * setSource must be called before either path, because source starts null.
 */
package com.mivalor.areafiltering;

import org.apache.log4j.Logger;

import app.config.xml.ConfigException;
import app.config.xml.ConfigNode;

public final class TileProcessor implements Runnable{
	private final String name;
	private final double xmin,ymin,xmax,ymax,resolution,tileWidth,tileHeight;
	private final int tileHeightPixels,columns,rows;
	private boolean useLatitudeCompensation=false;
	private static final Logger logger = Logger.getLogger("com.mivalor.areafiltering.TileProcessor");
	private Node source;
	private final JobCounter tileManager=new JobCounter();
  
	public TileProcessor(ConfigNode node) throws ConfigException{
		name=node.getStringOr("name","unnamed");
		xmin=readDouble(node,"xmin");
		ymin=readDouble(node,"ymin");
		xmax=readDouble(node,"xmax");
		ymax=readDouble(node,"ymax");
		resolution=readDouble(node,"resolution");
		double tileSize=readDouble(node,"tileSize");
		// The span is divided by one tile's extent and rounded up. For example, span 10,
		// resolution 0.01 and tileSize 256 give 3.906, so 4 columns; the 1e-9 keeps an exact fit
		// that computes slightly above a whole number from gaining a column.
		columns=(int)Math.ceil((xmax-xmin)/(resolution*tileSize)-1e-9);
		rows=(int)Math.ceil((ymax-ymin)/(resolution*tileSize)-1e-9);
		// Tiles then stretch to cover the span exactly, 2.5 wide in that example rather than 2.56.
		tileWidth=(xmax-xmin)/columns;
		tileHeight=(ymax-ymin)/rows;
		tileHeightPixels=(int)Math.round(tileHeight/resolution);
		useLatitudeCompensation=node.getBoolean("latitudeResolutionCompensation",
		useLatitudeCompensation);
  	}

	private static double readDouble(ConfigNode node,String key)
	throws ConfigException{
		// The attribute must be present, so the 0 fallback is never returned.
		if(node.hasAttribute(key))return node.getDouble(key,0);
		throw new ConfigException("Missing parameter "+key+" in TileProducer");
	}

	public void processAll(){
		int tileCount=columns*rows;
		logger.trace("Processing "+columns+"x"+rows+" tiles");
		for(int tile1=0;tile1<tileCount;tile1++)processTile(tile1);
	}

	private void processTile(int tileIndex){
		// Indices run row-major from the minimum corner; with 4 columns, index 9 is row 2, column
		// 1.
		int tileRow=tileIndex/columns;
		int tileColumn=tileIndex-tileRow*columns;
		Bounds bounds=new Bounds(xmin+tileWidth*tileColumn,ymin+tileHeight*tileRow,
			xmin+tileWidth*(tileColumn+1),ymin+tileHeight*(tileRow+1));
		String category=tileName(tileIndex);

		double scale;
		if(useLatitudeCompensation){
			// The tile's middle y is taken as latitude in degrees, and the pixel width shrinks by
			// its cosine.
			double latitude=bounds.minY+bounds.height/2;
			scale=Math.cos(latitude*Math.PI/180);
		}
		else scale=1;

		// Keeps the tile's aspect ratio at the fixed pixel height. Adding 0.4 before truncating
		// rounds up only from .6, so 250 high at latitude 60 gives 125.4, hence 125.
		int tileWidthPixels=(int)(tileWidth*tileHeightPixels/tileHeight*scale+0.4);
		logger.trace("Processing tile "+category+", at "+bounds.minX+", "+bounds.minY+", "+
		(bounds.minX+bounds.width)+", "+(bounds.minY+bounds.height)+", using tile size "+
		(tileWidthPixels)+"x"+tileHeightPixels);
		long t1=System.currentTimeMillis();
		try{
			// What an earlier run wrote for the tile goes first
			source.propagate(category);
			source.createChild(bounds,tileWidthPixels,tileHeightPixels,category);
		}catch(TableFullException tableFull){
			logger.trace("WARNING: Too many categories, retrying by splitting in 2x2");
			splitTile(bounds,tileWidthPixels,category,2);
		}catch(FilterException categoryFilter){
			logger.trace("Tile quick skipped");
		}

		logger.trace("Done tile "+category+",in "+(System.currentTimeMillis() -t1)+"ms");
	}
	
	private void splitTile(Bounds bounds,int tileWidthPixels,String category,int splitAmount){
		retry: while(true){
			// Each retry restarts the whole tile, so sub-tiles already done at the coarser split
			// are produced again.
			source.propagate(category);
			double dx0=bounds.width/splitAmount;
			double dy0=bounds.height/splitAmount;
			// Ceiling division, so 251 split two ways gives 126; the height comes from the field,
			// not an argument.
			int tileWidthPixels1=(tileWidthPixels+splitAmount-1)/splitAmount;
			int tileHeightPixels1=(tileHeightPixels+splitAmount-1)/splitAmount;

			// A 250-pixel height gives 125, 63, 32 and then 16, so the 16x16 split throws.
			if(tileWidthPixels1<20 || tileHeightPixels1<20)
			throw new RuntimeException("Too many categories in a small area. Try increasing the resolution.");

			for(int i=0;i<splitAmount;i++){
				for(int j=0;j<splitAmount;j++){
					Bounds bounds1=new Bounds(bounds.minX+dx0*j,bounds.minY+dy0*i,bounds.minX+dx0*(j+1),
						bounds.minY+dy0*(i+1));
					logger.trace("Processing splitted tile at "+bounds1.minX+", "+bounds1.minY+", "+
					(bounds1.minX+bounds1.width)+", "+(bounds1.minY+bounds1.height)+", using tile size "+
					(tileWidthPixels1)+"x"+tileHeightPixels1);
					try{
						logger.trace("Processing splitted tile "+category+", at "+bounds1.minX+", "+bounds1.minY+", "+
						(bounds1.minX+bounds1.width)+", "+(bounds1.minY+bounds1.height)+", "+
						(tileWidthPixels1)+"x"+tileHeightPixels1);
						source.createChild(bounds1,tileWidthPixels1,tileHeightPixels1,category);
					}catch(TableFullException tableFull){
						logger.trace("WARNING: Too many categories, retrying by splitting in "+
						(splitAmount*2)+"x"+(splitAmount*2));
						splitAmount*=2;
						continue retry;
					}catch(FilterException categoryFilter){
						logger.trace("Tile quick skipped");
					}
				}
			}
			break;
		}
	}

	private String tileName(int tileIndex){
		int tileRow=tileIndex/columns;
  		int tileColumn=tileIndex-tileRow*columns;
		return name+'-'+tileColumn+'-'+tileRow;
	}

	public void setSource(Node source){
		this.source=source;
	}

	@Override
	public void run(){
		int tileCount=columns*rows;
		// get next uniq tile id
		int tile1=tileManager.nextId();
		// Counts consecutive failures; a success resets it, and a third failure in a row ends this
		// thread.
		int attempts=0;

		while(tile1<tileCount){
			try{
				processTile(tile1);
				tileManager.logDone(tile1);
				// get next tile id
				tile1=tileManager.nextId();
				attempts=0;
			}catch(Exception e){
				logger.error("ERROR: failed making tile "+tileName(tile1)+", "+e);
				 e.toString();
				// This thread does not retry the failed tile and moves on to a fresh id.
				tileManager.logFailed(tile1);

				if(++attempts>=3){
					logger.trace("A thread have failed for 3 times, interrupting execution.");
					return;
				}
				tile1=tileManager.nextId();
			}
		}
		// Only reached once ids run out, so a thread that gave up skips it.
		tileManager.reset();
	}
}
