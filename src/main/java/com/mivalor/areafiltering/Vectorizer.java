/*
 * Turns each raster tile from the parent node into polygons, one per category region with its
 * holes, and hands them to every configured writer. createChild pads the tile with a reserved
 * border category, traces the grid points where category boundaries meet into vertices joined by
 * edges, and converts those edges to map coordinates. It then groups the edges into rings, drops
 * small inner rings and thins the shared edges before writing. Rings refer to the same Edge
 * objects that thinning changes, so ring point counts and written coordinates reflect the thinned
 * lines. The writer list is fixed at construction and shared by every tile.
 */
package com.mivalor.areafiltering;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import app.config.xml.ConfigNode;
import org.apache.log4j.Logger;

/**
*	Traces the category boundaries of a raster into rings and hands them to the writers.
*/

public class Vectorizer extends Node
{
	/**
	 * When null, writeCustomLines does nothing, so no XML line files are written.
	 */
	private final File			outputFolder;
	/**
	 * Only bit value 1 is tested in createChild: the config constructor sets 3, so line XML is
	 * written, and the writer-array constructor sets 2, so it is not.
	 */
	private final int			mode;
	private final ArrayList		writers = new ArrayList();
	private ArrayList			lastRings;

	/**
	 * When true, createChild keeps the latest tile's ring list for getLastRings.
	 */
	boolean						storeRings = false;
	/**
	 * Zero turns thinning off entirely, including the adaptive steps, because applyThinning tests
	 * this field rather than its tolerance argument.
	 */
	private double				thinning = 0.0;
	/**
	 * Measured in pixels; zero skips removeSmallInnerRings.
	 */
	private int					smallInnerRemoveSize = 0;
	private boolean				handleQuickSkip = true;
	/**
	 * Limits on interior points across the whole tile and within one ring; zero disables each
	 * check.
	 */
	private int					adaptiveMaxPointsInTile = 0;
	private int					adaptiveMaxPointsInRing = 0;

	static final Logger			log = Logger.getLogger("com.mivalor.areafiltering.Vectorizer");

	// The mode argument is not used, this constructor always selects mode 3

	private Vectorizer(String name, Node parent, String folder, int mode)
	{
		super(name, parent);
		// An output folder that is given must already exist as a directory, otherwise construction
		// fails.
		this.outputFolder = folder == null ? null : new File(folder);
		if(this.outputFolder != null && !this.outputFolder.isDirectory())	throw new IllegalArgumentException("Specified folder does not exist: " + folder);
		this.mode	= 3;
	}

	/**
	 * Takes the writers from the array unless the feature flag is on, in which case the writer
	 * list stays empty and tiles are traced but never written.
	 */
	public Vectorizer(String name, Node parent, double thinning, TileCleaner[] w)
	{
		super(name, parent);
		this.thinning	= thinning;
		this.mode		= 2;
		this.outputFolder = null;

		if(FeatureFlags.isEnabled())
		{
			log.info("Mode disables storing. Writers ignored in Vectorizer");
			return;
		}

		for(int i = 0; i < w.length; i++)
		{
			writers.add(w[i]);
		}
	}

	/**
	 * Reads the input node name, defaulting to "_prev_", and registers itself in nodes under its
	 * own name so later config entries can use it as input.
	 */
	public Vectorizer(ConfigNode n, Map nodes)
	{
		this(n.getStringOr("name", "unnamed"), (Node)nodes.get(n.getStringOr("input", "_prev_")), n.getStringOr("outputFolder", null), 3);
		nodes.put(getName(), this);

		this.thinning				= n.getDouble("thinning", thinning);
		this.adaptiveMaxPointsInTile = n.getInt("adaptiveThinningMaxPointsInTile", 0);
		this.adaptiveMaxPointsInRing = n.getInt("adaptiveThinningMaxPointsInRing", 0);
		this.smallInnerRemoveSize	= n.getInt("smallInnerRemoveSize", smallInnerRemoveSize);
		this.handleQuickSkip		= n.getBoolean("handleQuickSkip", handleQuickSkip);

		if(FeatureFlags.isEnabled())
		{
			log.info("Mode disables storing. Writers ignored in Vectorizer");
			return;
		}

		// Only SQLWriter and XMLWriter children become writers; any other child is logged and
		// skipped.
		for(ConfigNode nn: n.getChildren())
		{
			TileCleaner	w = null;

			if(nn.getName().equals("SQLWriter"))	w = new SpatialTileWriter(nn);
			else
			if(nn.getName().equals("XMLWriter"))	w = new XmlStoreFactory(nn);
			else
			{
				log.warn("Warning, unknown element in Vectorizer: " + nn.getName());
			}

			if(w != null)	writers.add(w);
		}
	}

	/**
	 * Lets every writer clean up for the polygon before the parent node is told.
	 */
	@Override
	public final void propagate(String optionalPolygonID)
	{
		for(Object z: writers)
		{
			TileCleaner	w = (TileCleaner)z;
			w.cleanTile(optionalPolygonID);
		}
		
		super.propagate(optionalPolygonID);
	}

	@Override
	public final Raster createChild(Bounds bounds, int width, int height, String tileID)
	{
		Raster	parentRaster;

		// With handleQuickSkip, a FilterException from the parent still produces output: the whole
		// tile rectangle is written under the exception message, and the exception is then
		// rethrown to the caller.
		if(handleQuickSkip)
		try
		{
			parentRaster = getParent().createChild(bounds, width, height, tileID);
		}
		catch(FilterException e)
		{
			log.trace("Writing quick skipped full polygon " + e.message);
			writeTileBounds(bounds, e.message, tileID);
			throw e;
		}
		else
			parentRaster	= getParent().createChild(bounds, width, height, tileID);

		long			t0 = System.currentTimeMillis();

		// Two pixels wider and taller so the pasted tile is framed by one pixel on each side,
		// which makes every region at the tile edge get a closed boundary.
		Raster			nr = new Raster(width + 2, height + 2, parentRaster.palette);

		// Category 255 must be unused by the palette because the border is filled with it.
		if(parentRaster.palette.stringAt(255) != null)	throw new RuntimeException("No category available for internal use in Vectorizer");

		// Surround the tile with a one pixel border of the reserved category 255
		nr.fill((byte)255	);
		nr.paste(1, 1, parentRaster	);

		long			t1 = System.currentTimeMillis();
		log.trace("Created extended raster in " + (t1 - t0) + "ms");

		HashMap			vMap = new HashMap();

		traceBoundaries(nr, vMap);

		long			t2		= System.currentTimeMillis();
		log.trace("Traced " + vMap.size() + " nodes in " + (t2 - t1) + "ms");

		Set				lines = collectLinks(vMap, bounds, width, height);

		long			t3		= System.currentTimeMillis();
		log.trace("Created coordinates in " + (t3 - t2) + "ms");

		// Bit 1 of the mode stores the traced lines as XML
		if((mode & 1) != 0)
		{
			try
			{
				writeCustomLines(lines, tileID);
			}
			catch(IOException e)
			{
				throw new RuntimeException("Failed to store vector tile in Vectorizer.", e);
			}
		}

		ArrayList	polygons = traceRings(vMap);
		long		t4		 = System.currentTimeMillis();
		log.trace("Traced rings in " + (t4 - t3) + "ms");

		// Runs before thinning as well as after it, because thinning can shrink ring areas.
		removeSmallInnerRings(polygons, bounds, width, height);

//______________ thinning _____________

		applyThinning(lines, bounds, thinning);

		int		level = 0, maxRingPoints = 0, linkPoints = 0;

		// Double the thinning tolerance while the adaptive point limits are exceeded
		while(level < 4 && thinning > 0 && (
			(adaptiveMaxPointsInTile > 0 && (linkPoints = countLinkPoints(lines)) > adaptiveMaxPointsInTile)
			||
			(adaptiveMaxPointsInRing > 0 && (maxRingPoints = maxRingPoints(polygons)) > adaptiveMaxPointsInRing)
			))
		{
			level++;
			applyThinning(lines, bounds, thinning * (1 << level));
			if(maxRingPoints > 0)	log.trace("Increased thinning, too many points in a ring according to adaptiveThinningMaxPointsInRing, " + maxRingPoints);
			else					log.trace("Increased thinning, too many link points in tile according to adaptiveThinningMaxPointsInTile, " + linkPoints);
			linkPoints		= 0;
			maxRingPoints	= 0;
		}

		if(level > 0)
		{
			log.trace("Link points in tile reduced to " + countLinkPoints(lines) + " and max ring points to " + maxRingPoints(polygons));
			removeSmallInnerRings(polygons, bounds, width, height);
		}

//______________ thinning _____________

		for(Object w: writers)	writeRings(polygons, parentRaster.palette, tileID, (TileCleaner)w);

		long	t5 = System.currentTimeMillis();
		log.trace("Stored in " + (t5 - t4) + "ms");
		log.trace("Vectorized " + polygons.size() + " rings in " + (System.currentTimeMillis() - t0) + "ms");

		if(storeRings)	lastRings = polygons;

		return parentRaster;
	}

	/**
	 * Sums the interior points of every edge in a ring, leaving out edge endpoints, and returns
	 * the largest sum over all rings, or 0 for an empty list.
	 */
	private static int maxRingPoints(ArrayList polygons)
	{
		int			result = 0;

		for(Object z: polygons)
		{
			Ring	r = (Ring)z;
			int		count = 0;
			for(Object zz: r.edges)
			{
				SegmentRef	sr = (SegmentRef)zz;
				count += sr.segment.xs.length;
			}
			result = Math.max(result, count);
		}
		
		return result;
	}

	/**
	 * Counts only interior points; each edge's start and end points are not included.
	 */
	private static int countLinkPoints(Set lines)
	{
		int	n = 0;
		for(Object z: lines)
		{
			Edge	edge = (Edge)z;
			n += edge.xs.length;
		}
		return n;
	}

	private void writeTileBounds(Bounds bounds, String reason, String tileID)
	{
		// A closed five-point rectangle: min corner, along the bottom, up to the max corner,
		// across the top and back to the start.
		double[]	xs = new double[]{bounds.minX, bounds.maxX(), bounds.maxX(), bounds.minX, bounds.minX};
		double[]	ys = new double[]{bounds.minY, bounds.minY	, bounds.maxY(), bounds.maxY(), bounds.minY};

		ArrayList	xss = new ArrayList();
		ArrayList	yss = new ArrayList();

		xss.add(xs);
		yss.add(ys);

		for(Object z: writers)
		{
			TileCleaner	w = (TileCleaner)z;
			TileWriter	cw = w.openTile(tileID);
			cw.writePolygon(xss, yss, reason, tileID);
			cw.finish();
		}
	}

	/**
	 * Example: a 100 by 100 tile of 50 by 50 pixels gives 2 by 2 pixels; with smallInnerRemoveSize
	 * 5 the minimum area is 20. Only rings with a real category on both sides are removed, and the
	 * list is walked backwards so removals keep the remaining indices valid.
	 */
	private void removeSmallInnerRings(ArrayList polygons, Bounds bounds, int w, int h)
	{
		if(smallInnerRemoveSize == 0)	return;

		double	pixW = bounds.width  / w;
		double	pixH = bounds.height / h;
		double	minArea = pixW * pixH * smallInnerRemoveSize;

		int		countRemoved = 0;

		for(int i = polygons.size() - 1; i >= 0; i--)
		{
			Ring	r = (Ring)polygons.get(i);

			if(r.getLeftValue() != Integer.MIN_VALUE && r.getRightValue() != Integer.MIN_VALUE && r.area() < minArea)
			{
				countRemoved++;
				polygons.remove(i);
			}
		}

		if(countRemoved > 0)	log.trace("Removed " + countRemoved + " small inner rings");
	}

	private void applyThinning(Set lines, Bounds bounds, double tolerance)
	{
		if(thinning == 0)	return;

		for(Object zz: lines)
		{
			Edge	edge = (Edge)zz;

			// The arrays are cut to the count that simplifyLine returns, keeping their leading
			// entries; start and end points are never removed, so edges still meet at shared
			// vertices.
			int		count	= GeometryUtil.simplifyLine(edge.xs, edge.ys, edge.startX, edge.startY, edge.endX, edge.endY, (float)tolerance, bounds);

			if(count != edge.xs.length)
			{
				edge.xs	= copyPrefix(edge.xs, count);
				edge.ys	= copyPrefix(edge.ys, count);
			}
		}
	}

	static double[] copyPrefix(double[] xs, int length)
	{
		double[]	copy = new double[length];
		System.arraycopy(xs, 0, copy, 0, length);

		return copy;
	}

	/**
	*	Writes each ring with a category on its left side as a polygon, together with the holes
	*	formed by rings that have the same category on their right side.
	*/

	private void writeRings(ArrayList rings, GeometryUtil palette, String tileID, TileCleaner w)
	{
		TileWriter		cw = w.openTile(tileID);

		for(Object zzz: rings)
		{
			Ring		r = (Ring)zzz;

			// Rings whose left side has no category (MIN_VALUE) never become outer polygons.
			int			cat = r.getLeftValue();
			if(cat == Integer.MIN_VALUE)	continue;

			String		layerName = palette.stringAt(cat);

			double[][]	xys = r.toCoordinates(true);

			// Rings of three or fewer points are dropped.
			if(xys[0].length <= 3)	continue;

			{
				// Skip polygons whose points all share the same x or the same y
				double[]	xs = xys[0];
				double[]	ys = xys[1];

				double	 	x0 = xs[0];
				double	 	y0 = ys[0];

				boolean		sameX = true;
				boolean		sameY = true;

				for(int i = 1; i < xs.length; i++)
				{
					if(xs[i] != x0)	sameX = false;
					if(ys[i] != y0)	sameY = false;
					if(sameX == false && sameY == false)	break;
				}

				if(sameX || sameY)
				{
					log.trace("DEBUG: skipping flat zero size polygon");
					continue;
				}
			}

			// Index 0 of each list holds the outer ring and the following entries hold its holes,
			// which is the shape writePolygon receives.
			ArrayList	holesXs = new ArrayList();
			ArrayList	holesYs = new ArrayList();

			holesXs.add(xys[0]);
			holesYs.add(xys[1]);

			for(Object zz: rings)
			{
				Ring			r2 = (Ring)zz;

				if(r2.getRightValue() == cat)
				{
					// The middle of the first segment of the candidate hole must lie inside the outer ring
					Edge	first = ((SegmentRef)r2.edges.get(0)).segment;
					// An edge with no interior points uses its end point, so the probe is the
					// midpoint of its first straight piece.
					double	nextX = first.xs.length == 0 ? first.endX : first.xs[0];
					double	nextY = first.ys.length == 0 ? first.endY : first.ys[0];

					if(GeometryUtil.pointInPolygon((first.startX + nextX) / 2.0, (first.startY + nextY) / 2.0, xys[0], xys[1]) == false)	continue;

					boolean		shared = false;

					// A hole that shares a segment with the outer ring is not added
					for(int i = 0; i < r2.edges.size() && shared == false; i++)
					{
						Edge	e = ((SegmentRef)r2.edges.get(i)).segment;
						for(int j = 0; j < r.edges.size(); j++)
						{
							if(((SegmentRef)r.edges.get(j)).segment == e)
							{
								shared = true;
								break;
							}
						}
					}

					if(shared == false)
					{
						// Holes are built with toCoordinates(false) while outer rings use true,
						// and holes of three or fewer points are left out.
						double[][]	hxys = r2.toCoordinates(false);

						if(hxys[0].length > 3)
						{
							holesXs.add(hxys[0]);
							holesYs.add(hxys[1]);
						}
					}
				}
			}

			cw.writePolygon(holesXs, holesYs, layerName, tileID);
		}
		
		cw.finish();
	}

	private ArrayList traceRings(HashMap vMap)
	{
		ArrayList	res = new ArrayList();
		// A true result means some extendPolygon call failed, so a second pass is made to build
		// rings on the sides still unassigned.
		if(buildRings(vMap, res))
		{
			buildRings(vMap, res);
		}
		linkRings(res);

		// Checks, only when assertions are enabled, that every edge ends up with a ring on at
		// least one side.
		for(Object z: vMap.values())
		{
			Vertex	v = (Vertex)z;
			for(int i = 0; i < 4; i++)
			{
				if(v.links[i] != null)
				{
					assert v.links[i].leftRing != null || v.links[i].rightRing != null;
				}
			}
		}

		return res;
	}

	private static void linkRings(ArrayList rings)
	{
		// The count is taken first, so rings appended in this loop are not scanned themselves;
		// each qualifying ring adds at most one ring, from the first edge whose traceRing returns
		// one.
		int		count = rings.size();
		for(int i = 0; i < count; i++)
		{
			Ring	r = (Ring)rings.get(i);
			if(r.getLeftValue() != Integer.MIN_VALUE && r.getRightValue() == Integer.MIN_VALUE)
			{
				for(Object zzz: r.edges)
				{
					SegmentRef	r2 = (SegmentRef)zzz;
					Edge		edge = r2.segment;
					Ring		ir;
					if((ir = edge.traceRing(r2.forward)) != null)
					{
						rings.add(ir);
						break;
					}
				}
			}
		}
	}

	private static boolean buildRings(HashMap vMap, ArrayList res)
	{
		boolean			move = false;
		ArrayList		vs = new ArrayList(vMap.values());

		for(int i = 0; i < vs.size(); i++)
		{
			Vertex	v = (Vertex)vs.get(i);
			try
			{
				for(int j = 0; j < 4; j++)
				{
					if(v.links[j] != null)
					{
						// The side a new ring claims depends on direction: from an edge's start
						// vertex it is the left side, from its end vertex the right side.
						boolean	start = v.links[j].startVertex == v;				// Is this vertex the start of the edge?

						if(start && v.links[j].leftRing == null)
						{
							Ring	n = new Ring();
							if(v.links[j].extendPolygon(v, n, start, true))
							{
								res.add(n);
							}
							else
								move = true;
						}
						else
						if(start == false && v.links[j].rightRing == null)
						{
							Ring	n = new Ring();
							if(v.links[j].extendPolygon(v, n, start, true))
							{
								res.add(n);
							}
							else
								move = true;
						}
					}
				}
			}
			catch(IntersectionException e)
			{
				// Retries the same vertex from its first link, skipping sides that already have
				// rings, and queues the vertex carried by the exception for processing later in
				// this pass.
				i--;
				vs.add(e.vertex);
			}
		}
		return move;	
	}

	private static Set collectLinks(HashMap vMap, Bounds bounds, int width, int height)
	{
		HashSet			lines = new HashSet();
		for(Object z: vMap.values())
		{
			Vertex	v = (Vertex)z;
			for(int j = 0; j < 4; j++)
				if(v.links[j] != null)
					lines.add(v.links[j]);	// Unify from both directions
		}

		double		pixW = bounds.width  / width;
		double		minX = bounds.minX;
		double		pixH = bounds.height / height;
		double		minY = bounds.minY;
		for(Object z: lines)
		{
			Edge	edge = (Edge)z;
			// Turns the grid keys of each edge into map coordinates using the pixel size of the
			// unpadded tile.
			edge.toCoordinates(minX, minY, pixW, pixH, width, height, bounds);
		}

		return lines;
	}

	private void writeCustomLines(Set lines, String tileID) throws IOException
	{
		if(outputFolder == null)	return;

		// One file per tile; parent folders are created when the tile ID contains path parts.
		File		f = new File(outputFolder, tileID + ".xml");

		if(f.getParentFile().exists() == false)		f.getParentFile().mkdirs();

		FileWriter	fw = new FileWriter(f);

		for(Object z: lines)
		{
			Edge	n = (Edge)z;
			// Each edge becomes one element whose posList lists start, interior and end points as
			// x y pairs.
			fw.append("<CustomLine posList='");

			fw.append(n.startX + " ");
			fw.append(n.startY + " ");

			for(int i = 0; i < n.xs.length; i++)
			{
				fw.append(n.xs[i] + " ");
				fw.append(n.ys[i] + " ");
			}

			fw.append(n.endX + " ");
			fw.append(n.endY + "'");

			fw.append("/>\n");
		}
		fw.close();
		
	}

	private void traceBoundaries(Raster nr, HashMap vMap)
	{
		// One cell per grid point between pixels of the padded raster, marking points already used
		// as a vertex or passed by an edge.
		Raster			nodeMask = new Raster(nr.getWidth() - 1, nr.getHeight() - 1, null);
		nodeMask.fill((byte)0);

		int				w = nr.getWidth() - 1, h = nr.getHeight() - 1;
		for(int y = 0; y < h; y++)
		for(int x = 0; x < w; x++)
		{
			int		mask = Vertex.cellCase(nr, x, y);
			int		count = Vertex.countBits(mask);

			if(count > 2)							// A grid point with more than two boundary directions is a node
			{
				nodeMask.set(x, y, (byte)1);

				// A node may already exist because an edge traced earlier ended here, and its
				// links in that direction are then already filled.
				Vertex	c = ((Vertex)vMap.get(Direction.pack(x, y)));
				if(c == null)
				{
					c = new Vertex(Direction.pack(x, y));
					vMap.put(Direction.pack(x, y), c);
				}

				traceNodeLinks(c, mask, nr, vMap, nodeMask);
			}
		}

		for(int y = 0; y < h; y++)					// Second pass picks up boundary loops that contain no node
		for(int x = 0; x < w; x++)
		{
			if(nodeMask.get(x, y) == 1)	continue;

			int		mask = Vertex.cellCase(nr, x, y);
			int		count = Vertex.countBits(mask);
			if(count == 2)
			{
				nodeMask.set(x, y, (byte)1);
				Vertex	c = new Vertex(Direction.pack(x, y));
				vMap.put(Direction.pack(x, y), c);
				traceNodeLinks(c, mask, nr, vMap, nodeMask);
			}
			else
			if(count > 0)
			{
				// Any point with one boundary direction, or with two not reached by the first
				// pass, must already have been visited by a trace.
				throw new RuntimeException("Internal: This grid point should have been done");
			}
		}
	}

	private void traceNodeLinks(Vertex c, int mask, Raster nr, HashMap vMap, Raster nodeMask)
	{
		for(int i = 0; i < 4; i++)
		{
			// Directions already filled by an edge that arrived here are skipped, so each edge is
			// traced only once.
			if(c.links[i] == null && ((1 << i) & mask) != 0)
			{
				Edge				link = new Edge();
				c.links[i] = link;
				link.startVertex = c;
				link.leftValue  = c.sampleNeighbor(nr, i, true );
				link.rightValue = c.sampleNeighbor(nr, i, false);
				assert(link.leftValue != link.rightValue);
				followLink(link, Direction.step(c.key, i), i, nr, vMap, nodeMask);
			}
		}
	}

	private static void followLink(Edge link, long to, int dir, Raster nr, HashMap vMap, Raster nodeMask)
	{
		int	x, y, mask;

		while(true)
		{
			x = Direction.getX(to);
			y = Direction.getY(to);
	
			int	count	= Vertex.countBits(mask = Vertex.cellCase(nr, x, y));
			// A loop started in the second pass is marked before tracing, so the walk stops when
			// it gets back to its start point and that edge ends at the same vertex.
			if(count > 2 || nodeMask.get(x, y) == 1)	// Stop at a node or at an already visited point
			{
				break;
			}
	
			if(count != 2)	throw new RuntimeException("Reached node with wrong connections");
	
			link.keys.add(to);
			// With exactly two boundary directions, the next step takes the one other than the way
			// we came.
			dir = Direction.nextDirection(mask, Direction.opposite(dir));
			to = Direction.step(to, dir);
	
			nodeMask.set(x, y, (byte)1);
		}

		Vertex	endNode = (Vertex)vMap.get(Direction.pack(x, y));
		if(endNode == null)
		{
			endNode = new Vertex(Direction.pack(x, y));
			vMap.put(Direction.pack(x, y), endNode);
		}
		// The edge is stored in the slot facing back along the last step, which is how
		// traceNodeLinks later sees this direction as done.
		endNode.links[Direction.opposite(dir)] = link;
		link.endVertex		= endNode;
	}

	final ArrayList		getLastRings()	{return lastRings;}

	// Moves the two links of the vertex that belong to the ring onto a new vertex at the same position
	static Vertex splitVertex(Vertex v, Ring ring)
	{
		// The new vertex has the same key, so both vertices stay at one position while each ring
		// gets its own; edges using the old vertex as start or end are repointed to the new one.
		Vertex	nv = new Vertex(v.key);
		int		count = 0;

		for(int i = 0; i < 4; i++)
		{
			if(v.links[i].leftRing == ring || v.links[i].rightRing == ring)
			{
				count++;
				nv.links[i] = v.links[i];
				if(v.links[i].startVertex == v)	v.links[i].startVertex = nv;
				if(v.links[i].endVertex == v)	v.links[i].endVertex = nv;
				v.links[i] = null;
			}
		}

		if(count != 2)	throw new RuntimeException("Ring not exactly 2 times in links connected to node");

		return nv;
	}
}
