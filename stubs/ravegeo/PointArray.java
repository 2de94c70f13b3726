/* Stand-in for ravegeo's PointArray (see GeoDatabase): integer x/y points. */
package ravegeo;

import java.util.Arrays;

public final class PointArray {
    private int[] xy = new int[16];
    private int size;

    void clear() {
        size = 0;
    }

    void addAll(int[] points) {
        if (2 * size + points.length > xy.length) {
            xy = Arrays.copyOf(xy, 2 * (2 * size + points.length));
        }
        System.arraycopy(points, 0, xy, 2 * size, points.length);
        size += points.length / 2;
    }

    /** The coordinate along the axis (0 = x, 1 = y) of point i. */
    public int get(int axis, int i) {
        return xy[2 * i + axis];
    }

    public int size() {
        return size;
    }
}
