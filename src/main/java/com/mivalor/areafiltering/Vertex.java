/*
 * Vertex keyed by a packed long position, with up to four Edge links indexed by direction 0 to 3.
 * Instance methods read the raster pixels around the vertex and step around its links in index
 * order. Static helpers classify a 2x2 pixel block into a four-bit mask and count that mask's
 * bits.
 */
package com.mivalor.areafiltering;

final class Vertex {
    public final long key;
    public final Edge[] links = new Edge[4];

    public Vertex(long key) {
       this.key = key;
    }

    /**
     * Shifts the decoded position by one, then uses topRight to pick one of the two pixels beside
     * the direction, e.g. shifted x=4, y=5 with direction 2 and topRight false reads (3,5). A
     * pixel outside the raster gives Integer.MIN_VALUE, otherwise the low 8 bits are returned.
     */
    public final int sampleNeighbor(Raster raster, int direction, boolean topRight) {
       int x = Direction.getX(key) + 1;
       int y = Direction.getY(key) + 1;
       int ix = -1;
       int iy = 0;
       switch (direction) {
          case 0: ix = x; iy = topRight ? y : y - 1; break;
          case 1: ix = topRight ? x - 1 : x; iy = y; break;
          case 2: ix = x - 1; iy = topRight ? y - 1 : y; break;
          case 3: ix = topRight ? x : x - 1; iy = y - 1; break;
       }
       if (ix < 0 || ix >= raster.getWidth() || iy < 0 || iy >= raster.getHeight())
          return Integer.MIN_VALUE;
       return raster.get(ix, iy) & 255;
    }

    public static int countBits(int v) {
       // Counts set bits among the low four only, e.g. 11 (binary 1011) gives 3.
       return (v & 1) + ((v >> 1) & 1) + ((v >> 2) & 1) + ((v >> 3) & 1);
    }

    /**
     * Bit 8 compares (x,y) with (x+1,y), 1 compares column x+1, 2 compares row y+1 and 4 compares
     * column x; only (x+1,y+1) differing gives 1+2 = 3.
     */
    public static int cellCase(Raster raster, int x, int y) {
       int b = (raster.get(x, y) != raster.get(x + 1, y)) ? 8 : 0;
       int val = b + ((raster.get(x + 1, y) != raster.get(x + 1, y + 1)) ? 1 : 0);
       val += (raster.get(x, y + 1) != raster.get(x + 1, y + 1)) ? 2 : 0;
       val += (raster.get(x, y) != raster.get(x, y + 1)) ? 4 : 0;
       return val;
    }

    public final Edge nextCounterclockwise(Edge e) {
       for (int i = 0; i < 4; i++) {
          if (links[i] == e) {
             // Scans up from the next slot and skips nulls; if e is the only link, the scan wraps
             // around and returns e.
             int k = (i + 1) % 4;
             while (links[k] == null)
                k = (k + 1) % 4;
             return links[k];
          }
       }
       throw new RuntimeException("The link is not attached to the node (nextCounterclockwiseLink");
    }

    public final Edge nextClockwise(Edge e) {
       for (int i = 0; i < 4; i++) {
          if (links[i] == e) {
             // Adding 3 modulo 4 steps one slot down.
             int k = (i + 3) % 4;
             while (links[k] == null)
                k = (k + 3) % 4;
             return links[k];
          }
       }
       throw new RuntimeException("The link is not attached to the node (nextClockwiseLink");
    }
}
