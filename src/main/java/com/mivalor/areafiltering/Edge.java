package com.mivalor.areafiltering;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Values of MIN_VALUE on either side mean no single value is known there.
 */
final class Edge
{
	
	public final void toCoordinates(double originX, double originY, 
							double scaleX, double scaleY, 
							int width, int height, Bounds bounds)
	{
		int i;
		long lastKey;
		long key;
		boolean linear;
		
		// Allocate the result arrays
		xs = new double[keys.size()];
		ys = new double[keys.size()];
		
		// Edges with fewer than 10 points are kept linear: no smoothing and a tolerance of 0.1
		// instead of 0.8.
		linear = xs.length < 10;
		lastKey = startVertex.key;
		for (i = 0; i < keys.size(); i++)
		{
			key = ((Long)keys.get(i)).longValue();
			if (!linear 
				&& !isOnBorder(Direction.getX(key), 0, width) 
				&& !isOnBorder(Direction.getY(key), 0, height))
			{
				// The neighbours of the first and last point are the start and end vertices.
				long nextKey = (i == keys.size() - 1) ? 
							endVertex.key : ((Long)keys.get(i + 1)).longValue();
				xs[i] = interpolate(
					Direction.getX(lastKey), 
					Direction.getX(key), 
					Direction.getX(nextKey),
					originX, scaleX);
				ys[i] = interpolate(
					Direction.getY(lastKey), 
					Direction.getY(key), 
					Direction.getY(nextKey),
					originY, scaleY);
			}
			else
			{
				// Points on the raster border (and all points of short edges)
				// are not smoothed so neighbouring rings can align exactly
				xs[i] = roundCoord(originX + scaleX * Direction.getX(key));
				ys[i] = roundCoord(originY + scaleY * Direction.getY(key));
			}
			lastKey = key;
		}
		// Vertex coordinates go through roundCoord, the same rounding as unsmoothed points, so
		// edges sharing a vertex end on identical values.
		startX = roundCoord(Direction.getX(startVertex.key) * scaleX + originX);
		startY = roundCoord(Direction.getY(startVertex.key) * scaleY + originY);
		endX = roundCoord(Direction.getX(endVertex.key) * scaleX + originX);
		endY = roundCoord(Direction.getY(endVertex.key) * scaleY + originY);

		// Drop points that the simplification tolerance allows to be removed
		float tolerance = (float)Math.min(scaleX, Math.abs(scaleY));
		int count = GeometryUtil.simplifyLine(xs, ys, startX, startY, endX, endY, 
							tolerance * (linear ? 0.1F : 0.8F), bounds);
		// Only the first count entries are kept, and the arrays are copied only when points were
		// dropped.
		if (count != xs.length)
		{
			xs = Vectorizer.copyPrefix(xs, count);
			ys = Vectorizer.copyPrefix(ys, count);
		}
	}
	
	private final static double interpolate(int x0, int x1, int x2, double origin, double scale)
	{
		// Half the point plus a quarter of each neighbour; e.g. 4 between 2 and 8 gives (4 + 5) /
		// 2 = 4.5 before scaling.
		return ((x1 + (x0 + x2) / 2.0) / 2.0) * scale + origin;
	}

	private final static boolean isOnBorder(int coord, int x0, int x1)
	{
		return coord == x0 || coord == x1;
	}

	private final static double roundCoord(double pX)
	{
		// Rounds to 1e-6 units, e.g. 1.23456789 becomes 1.234568.
		return 1e-6 * Math.round(pX / 1e-6);
	}

	int leftValue = Integer.MIN_VALUE; // Value on the left side of the segment 
	int rightValue = Integer.MIN_VALUE; // Value on the right side of the segment
	double startX;
	double startY;
	Vertex startVertex;
	double endX;
	double endY;
	Vertex endVertex;
	
	// Packed x,y keys of the intermediate points between startVertex and
	// endVertex
	final ArrayList keys = new ArrayList();
	
	Ring leftRing;
	Ring rightRing;
	double[] xs;
	double[] ys;

	private Ring ring = null;

	/**
	 * Checks follow the assertion status of Vectorizer, not of this class.
	 */
	private final static boolean checksDisabled = !Vectorizer.class.desiredAssertionStatus();

	Edge()
	{
	}

	Edge(byte b)
	{
		this();
	}
	
	/**
	 * Returns null when this segment already has a ring, when this side was traced, when the value
	 * on it is 255, or when the ring is empty.
	 */
	public final Ring traceRing(boolean forward)
	{
		if (this.ring != null)
			return null;
		if ((forward && rightRing != null)
			|| (!forward && leftRing != null))
		{
			// Don't revisit traced sides of segments
			return null;
		}
		int v = forward ? rightValue : leftValue;
		if (v == 255)
			return null;
		
		// A zero-area ring is dropped before any segment is marked, so its segments stay free for
		// later tracing.
		Ring ring = new Ring();
		if (extendRing(ring, forward))
		{
			// Zero size rings are not drawn
			if (Math.abs(ring.area()) == 0.)
			{
				Edge seg = ((SegmentRef)ring.edges.get(0)).segment;
				Vectorizer.log.trace("WARNING: skipping zero size ring at " 
								+ seg.startX + ", " + seg.startY); 
				return null;
			}
		
			// Add the new ring to the segments it touches
			for (Iterator it = ring.edges.iterator(); it.hasNext(); )
			{
				SegmentRef ref = (SegmentRef)it.next();
				// Marking every segment makes later traceRing calls on them return null.
				ref.segment.ring = ring;
			}
			// Make sure the ring actually has positive area
			if (!checksDisabled && !(ring.area() > 0.))
				throw new AssertionError();
			
			SegmentRef first = ((SegmentRef)ring.edges.get(0));
			SegmentRef last = ((SegmentRef)ring.edges.get(ring.edges.size() - 1));
			if (!checksDisabled && ((first.forward ? first.segment.startVertex : 
							first.segment.endVertex) != (last.forward ? 
							last.segment.endVertex : last.segment.startVertex)))
			{
				throw new AssertionError();
			}
			return ring;
		}
		return null;
	}
	
	private boolean extendRing(Ring ring, boolean forward)
	{
		Edge segment = this;
		while (true)
		{
			if (segment.ring != null)
				return false;
			if ((forward && segment.rightRing != null)
			|| (!forward && segment.leftRing != null))
			{
				// Don't revisit traced sides of segments
				return false;
			}
			// Every segment overwrites the value, so the ring ends with the value of the last
			// segment added.
			ring.setRightValue(forward ? segment.rightValue : segment.leftValue);
			if (ring.getRightValue() == Integer.MIN_VALUE)
				return false;
			ring.edges.add(new SegmentRef(segment, forward));
			Vertex vertex = forward ? segment.endVertex : segment.startVertex;
			Edge next = vertex.nextCounterclockwise(segment);
			
			Vertex endPoint = ((SegmentRef)ring.edges.get(0)).forward ? 
							((SegmentRef)ring.edges.get(0)).segment.startVertex : 
							((SegmentRef)ring.edges.get(0)).segment.endVertex;
			// If we've touched the starting point stop and terminate the ring
			if (vertex == endPoint || ring.touches(vertex))
			{
				// Handle the case where the enclosed ring intersects an outer
				// hole ring
				if (vertex != endPoint)
				{
					{Vectorizer.log.trace("DEBUG: enclosing inner intersects inner "
							+ "ring at " + (forward ? segment.endX : 
								segment.startX) + ", " + (forward ? 
											segment.endY : segment.startY));}
					ring.trimBefore(vertex);
				}
				return true;
			}
			
			// Process the next segment 
			segment = next;
			// The next segment is walked in its own direction when it starts at the shared vertex.
			forward = next.startVertex == vertex;
		}
	}

	/**
	 * Claims the side of each walked segment for the ring; left and right values are swapped when
	 * walking backwards, so they stay relative to the direction of travel.
	 */
	public final boolean extendPolygon(Vertex vertex, 
							Ring ring, 
							boolean forward, 
							boolean floodInverted) throws IntersectionException
	{
		Edge segment = this;
		while (true)
		{
			if (!checksDisabled && !(ring.edges.size() == 0 || (((SegmentRef)ring.edges.get(ring.edges.size() - 1)).forward ? 
							((SegmentRef)ring.edges.get(ring.edges.size() - 1)).segment.endVertex : 
							((SegmentRef)ring.edges.get(ring.edges.size() - 1)).segment.startVertex) == vertex))
			{
				throw new AssertionError();
			}
			
			// Make sure we didn't intersect a traced side
			if (forward)
			{
				if (!checksDisabled && !(segment.startVertex == vertex))
					throw new AssertionError();
				if (!checksDisabled && !(segment.leftRing == null))
					throw new AssertionError();
				segment.leftRing = ring;
				ring.setLeftValue(segment.leftValue);
				ring.setRightValue(segment.rightValue);
			}
			else
			{
				if (!checksDisabled && !(segment.endVertex == vertex))
					throw new AssertionError();
				if (!checksDisabled && !(segment.rightRing == null))
					throw new AssertionError();
				segment.rightRing = ring;
				ring.setLeftValue(segment.rightValue);
				ring.setRightValue(segment.leftValue);
			}
			// Record the segment in the polygon
			ring.edges.add(new SegmentRef(segment, forward));
			
			// Update the next vertex/segment
			vertex = forward ? segment.endVertex : segment.startVertex;
			// floodInverted turns the walk clockwise instead of counterclockwise.
			Edge next = (floodInverted) ? vertex.nextClockwise(segment) : 
												vertex.nextCounterclockwise(segment);
			
			Vertex endPoint = ((SegmentRef)ring.edges.get(0)).forward ? 
						((SegmentRef)ring.edges.get(0)).segment.startVertex : 
						((SegmentRef)ring.edges.get(0)).segment.endVertex;
			// If we've touched the starting point stop and terminate the ring
			if (vertex == endPoint || ring.touches(vertex))
			{
				// Handle the case where we have intersected an inner ring
				if (vertex != endPoint)
				{
					{Vectorizer.log.trace("DEBUG: polygon that intersects inner ring at " 
							+ (forward ? segment.endX : segment.startX) + ", " 
							+ (forward ? segment.endY : segment.startY));}
					// The ring is cut back to the loop, the vertex is split and the ring released
					// before the caller gets the crossing.
					ring.trimBefore(vertex);
					
					Vertex crossing = Vectorizer.splitVertex(vertex, ring); 
					ring.detach();
					throw new IntersectionException(crossing);
				}
				// Zero size rings are not drawn, rings without positive area
				// are reversed
				if (ring.area() <= 0.)
				{
					if (ring.area() == 0.)
					{
						Edge seg = ((SegmentRef)ring.edges.get(0)).segment;
						Vectorizer.log.trace("WARNING: skipping zero size ring at " 
										+ seg.startX + ", " + seg.startY); 
						ring.detach();
						return false;
					}
					// A negative ring without a single right value cannot be reversed into a
					// usable ring, so it is dropped.
					if (ring.getRightValue() == Integer.MIN_VALUE)
					{
						// No single value on the right side
						ring.detach();
						return false;
					}
					try
					{
						ring.reverse();
					} catch (ReverseException f)
					{
						ring.detach();
						return false;
					}
				}
			
				SegmentRef first = ((SegmentRef)ring.edges.get(0));
				SegmentRef last = ((SegmentRef)ring.edges.get(ring.edges.size() - 1));
				if (!checksDisabled && ((first.forward ? first.segment.startVertex : 
								first.segment.endVertex) != (last.forward ? 
								last.segment.endVertex : last.segment.startVertex)))
				{
					throw new AssertionError();
				}
				if (ring.getLeftValue() == Integer.MIN_VALUE)
				{
					// No single value on the left side
					ring.detach();
					return false;
				}
				return true;
			}
			// If we've reached an edge side that has already been traced
			else if ((next.startVertex == vertex) ? next.leftRing != null : 
										 next.rightRing != null)
			{
				ring.detach();
				return false;
			}

			// Process the next segment 
			segment = next;
			forward = next.startVertex == vertex;
		}
	}

}
