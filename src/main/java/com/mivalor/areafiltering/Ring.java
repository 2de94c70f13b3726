/*
 * Holds a closed chain of segment references, each with a direction flag, plus one integer value
 * for its left side and one for its right. toCoordinates walks the edges in order and emits the
 * first start point, each segment's inner points (mirrored for backward segments) and each end
 * point. area applies the shoelace formula to that output. reverse, trimBefore and detach keep
 * each segment's leftRing/rightRing back references in step with this ring's edge list. Each side
 * value keeps a single agreed value, or Integer.MIN_VALUE once conflicting values are set.
 */
package com.mivalor.areafiltering;

import java.util.ArrayList;
import java.util.Iterator;

final class Ring {
    /**
     * Marks a side value that was never set; the getters report it as Integer.MIN_VALUE, the same
     * as a conflict.
     */
    private static final int UNKNOWN_COLOR = -2147483647;

    /**
     * Raw list of SegmentRef objects in traversal order; toCoordinates asserts that the walk ends
     * where it began.
     */
    final ArrayList edges = new ArrayList();
    private int leftValue = UNKNOWN_COLOR;
    private int rightValue = UNKNOWN_COLOR;

    /**
     * True when assertions are disabled for Vectorizer, so the explicit checks below run only when
     * that class has assertions on.
     */
    private static final boolean checksDisabled = !Vectorizer.class.desiredAssertionStatus();

    /**
     * With unchecked false the arrays come back in reverse order; area passes true to keep
     * traversal order.
     */
    public final double[][] toCoordinates(boolean unchecked) {
       int n = 0;
       for (Iterator it = edges.iterator(); it.hasNext();) {
          SegmentRef segment = (SegmentRef)it.next();
          n += segment.segment.xs.length;
       }

       // One end point per edge plus the first start point, e.g. two segments with 2 and 1 inner
       // points give 3+3 = 6 slots (start, 2 inner, end, 1 inner, end).
       n += edges.size() +1;
       double[] xs = new double[n];
       double[] ys = new double[n];

       n = 0;
       for (Iterator it = edges.iterator(); it.hasNext();) {
          SegmentRef segment = (SegmentRef)it.next();
          // Only the first edge writes a start point; every later edge begins where the previous
          // edge's end point was written.
          if (n == 0) {
             xs[n] = segment.forward ? segment.segment.startX : segment.segment.endX;
             ys[n] = segment.forward ? segment.segment.startY : segment.segment.endY;
             n++;
          }
          int add = segment.segment.xs.length;
          // Backward segments take their inner points mirrored, and their own start point becomes
          // the end point written below.
          copyCoords(segment.segment.xs, 0, xs, n, add, !segment.forward);
          copyCoords(segment.segment.ys, 0, ys, n, add, !segment.forward);
          n += add;
          xs[n] = segment.forward ? segment.segment.endX : segment.segment.startX;
          ys[n] = segment.forward ? segment.segment.endY : segment.segment.startY;
          n++;
       }
       // Every slot must be filled; an empty edge list leaves its single slot unfilled and fails
       // here.
       if (!checksDisabled && n != xs.length)
          throw new AssertionError();

       // Flip the coordinate arrays when the reverse order is requested
       if (!unchecked) {
          for (int i = 0; i < xs.length/2; i++) {
             int j = xs.length-1-i;
             double tmpX = xs[i];
             xs[i] = xs[j];
             xs[j] = tmpX;
             double tmpY = ys[i];
             ys[i] = ys[j];
             ys[j] = tmpY;
          }
       }

       // Sanity check
       if (!checksDisabled && !(xs[0] == xs[xs.length-1])) throw new AssertionError();
       if (!checksDisabled && !(ys[0] == ys[ys.length-1])) throw new AssertionError();
       return new double[][] { xs, ys };
    }

    public final int getLeftValue() {
       // Unset reads as Integer.MIN_VALUE, so callers cannot tell an unset side from a conflicting
       // one.
       return this.leftValue == -2147483647 ? Integer.MIN_VALUE : this.leftValue;
    }

    public final int getRightValue() {
       return this.rightValue == -2147483647 ? Integer.MIN_VALUE : this.rightValue;
    }

    public final void setLeftValue(int value) {
       // The first value sticks and a later different value sets Integer.MIN_VALUE, e.g. 5 then 5
       // keeps 5, but 5 then 7 gives MIN_VALUE, which then stays for any later value except
       // MIN_VALUE itself.
       if (this.leftValue == -2147483647 || value == this.leftValue) {
          this.leftValue = value;
       } else {
          this.leftValue = Integer.MIN_VALUE;
       }
    }

    /**
     * Same rule as setLeftValue, with the test written the other way round.
     */
    public final void setRightValue(int value) {
       if (this.rightValue != UNKNOWN_COLOR && value != this.rightValue)
          this.rightValue = Integer.MIN_VALUE;
       else
          this.rightValue = value;
    }

    /**
     * Signed area: a unit square listed (0,0),(1,0),(1,1),(0,1),(0,0) sums to 2 and returns 1,
     * while the opposite order returns -1.
     */
    public final double area() {
       double[][] point_arrays = toCoordinates(true);
       double[] xs = point_arrays[0];
       double[] ys = point_arrays[1];
       double sum = 0.0;
       // j trails i and starts at the last point; because the first and last points are equal, the
       // first term is zero.
       int j = xs.length - 1;

       // Shoelace formula for the signed area
       for (int i = 0; i < xs.length; i++) {
          sum += (xs[j] + xs[i]) * (ys[i] - ys[j]);
          j = i;
       }

       return sum / 2.0D;
    }

    /**
     * Reverses edge order, flips each direction, moves this ring to the other side of each segment
     * and swaps the side values, so toCoordinates then yields the reverse walk. ReverseException
     * is thrown when a segment already has a ring on the side this ring moves to; by then the edge
     * order and all earlier segments have already been changed.
     */
    public final void reverse() throws ReverseException {
       // Reverse the order of edges
       for (int i = 0; i < edges.size() / 2; i++) {
          SegmentRef tmp = (SegmentRef)edges.get(i);
          edges.set(i, edges.get(edges.size() - 1 - i));
          edges.set(edges.size() - 1 - i, tmp);
       }

       // Fix the segment directions and sides
       for (Iterator it = edges.iterator(); it.hasNext();) {
          SegmentRef segment = (SegmentRef)it.next();
          segment.forward = !segment.forward;
          if (segment.segment.leftRing == this) {
             if (segment.segment.rightRing != null)
                throw new ReverseException((byte) 0);
             segment.segment.rightRing = this;
             segment.segment.leftRing = null;
          } else {
             if (!checksDisabled && !(segment.segment.rightRing == this))
                throw new AssertionError();
             if (segment.segment.leftRing != null)
                throw new ReverseException((byte) 0);
             segment.segment.leftRing = this;
             segment.segment.rightRing = null;
          }
       }

       // The side values are swapped too
       int temp = this.leftValue;
       this.leftValue = this.rightValue;
       this.rightValue = temp;
    }

    /**
     * Tests the start and end vertices of every edge except the last; an empty or single-edge ring
     * returns false.
     */
    public final boolean touches(Vertex vertex) {
       for (int i = 0; i < edges.size() - 1; i++) {
          if (((SegmentRef)edges.get(i)).segment.startVertex == vertex
             || ((SegmentRef)edges.get(i)).segment.endVertex == vertex)
             return true;
       }
       return false;
    }

    /**
     * Drops edges from the front until the first one starts at vertex in its own direction, and
     * clears this ring from each dropped segment's sides; if vertex never appears, the list ends
     * empty.
     */
    public final void trimBefore(Vertex vertex) {
       edges.size();
       while (edges.size() > 0 && (((SegmentRef)edges.get(0)).forward
             ? ((SegmentRef)edges.get(0)).segment.startVertex
             : ((SegmentRef)edges.get(0)).segment.endVertex) != vertex) {
          SegmentRef edgeRef = (SegmentRef)edges.get(0);
          if (edgeRef.segment.leftRing == this)
             edgeRef.segment.leftRing = null;
          if (edgeRef.segment.rightRing == this)
             edgeRef.segment.rightRing = null;
          edges.remove(0);
       }
    }

    /**
     * Clears this ring from the sides of all its segments but leaves the edge list intact.
     */
    public final void detach() {
       for (Iterator it = edges.iterator(); it.hasNext();) {
          SegmentRef edgeRef = (SegmentRef)it.next();
          if (edgeRef.segment.leftRing == this)
             edgeRef.segment.leftRing = null;
          if (edgeRef.segment.rightRing == this)
             edgeRef.segment.rightRing = null;
       }
    }

    /**
     * In reverse mode source[0] goes to the last slot: length 3 at destOffset 5 writes source[0],
     * [1], [2] into destination[7], [6], [5].
     */
    private static void copyCoords(double[] source, int sourceOffset,
          double[] destination, int destOffset, int length, boolean reverse) {
       if (reverse) {
          for (int i = 0, j = destOffset + length -1; i < length; i++, j--)
             destination[j] = source[i];
       } else {
          System.arraycopy(source, 0, destination, destOffset, length);
       }
    }
}
