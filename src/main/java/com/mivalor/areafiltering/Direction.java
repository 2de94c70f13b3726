/*
 * Packs grid points into long keys, steps them in four numbered directions, and picks a cell's
 * exit direction from its case bits and its entry direction.
 */
package com.mivalor.areafiltering;

final class Direction {
    // Unit steps for the directions 0..3: 0=+x, 1=+y, 2=-x, 3=-y
    private final static int[] DX = { 1, 0, -1, 0 };
    private final static int[] DY = { 0, 1, 0, -1 };

    public static long pack(int x, int y ) {
       // Masking x keeps a negative x from sign-extending into y: pack(-1, 2) gives
       // 0x00000002FFFFFFFF, and getX reads the low half back as -1.
       return ((long)y << 32) | (x & 0xFFFFFFFFL);
    }

    public static int getX(long pt ) { return (int)pt; }
    public static int getY(long pt ) { return (int)(pt >> 32); }

    public static long step(long pt, int direction ) {
       return pack(getX(pt) + DX[direction], getY(pt) + DY[direction]);
    }

    public static int nextDirection(int cellCaseVal, int entryDirection ) {
       // A cell with case 9 entered along 0 skips bit 1 and exits along 3.
       if (entryDirection != 0 && (cellCaseVal & 1) > 0)
          return 0;
       if (entryDirection != 3 && (cellCaseVal & 8) > 0)
          return 3;
       if (entryDirection != 2 && (cellCaseVal & 4) > 0)
          return 2;
       return 1;
    }

    public static int opposite(int direction) {
       switch (direction) {
          case 0: return 2;
          case 1: return 3;
          case 2: return 0;
          case 3: return 1;
          default: throw new RuntimeException("Invalid direction");
       }
    }
}
