/* Stand-in for ravegeo's GeoObject (see GeoDatabase): attributes and integer geometry parts. */
package ravegeo;

import java.util.ArrayList;
import java.util.List;

public final class GeoObject {
    private ClassObject cls;
    int level;
    private List<String> values = new ArrayList<>();
    private List<int[]> parts = new ArrayList<>();

    static GeoObject parse(ClassObject cls, String text) {
        final GeoObject o = new GeoObject();
        o.cls = cls;
        final String[] halves = text.split(":", 2);
        for (int i = 0; i < cls.attributeNames.size(); i++) {
            o.values.add(null);
        }
        for (String pair : halves[0].trim().split("\\s+")) {
            final String[] kv = pair.split("=", 2);
            if (kv[0].equals("level")) {
                o.level = Integer.parseInt(kv[1]);
            } else if (kv.length == 2) {
                o.values.set(cls.attributeNames.indexOf(kv[0]), kv[1].replace('_', ' '));
            }
        }
        for (String part : halves[1].split("\\|")) {
            final String[] points = part.trim().split("\\s*,\\s*");
            final int[] xy = new int[points.length * 2];
            for (int i = 0; i < points.length; i++) {
                final String[] p = points[i].trim().split("\\s+");
                xy[2 * i] = Integer.parseInt(p[0]);
                xy[2 * i + 1] = Integer.parseInt(p[1]);
            }
            o.parts.add(xy);
        }
        return o;
    }

    void copyOf(GeoObject o) {
        cls = o.cls;
        level = o.level;
        values = o.values;
        parts = o.parts;
    }

    boolean intersects(int[] lo, int[] hi) {
        for (int[] xy : parts) {
            for (int i = 0; i < xy.length; i += 2) {
                if (xy[i] >= lo[0] && xy[i] <= hi[0] && xy[i + 1] >= lo[1] && xy[i + 1] <= hi[1]) {
                    return true;
                }
            }
        }
        int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE;
        for (int[] xy : parts) {
            for (int i = 0; i < xy.length; i += 2) {
                minX = Math.min(minX, xy[i]);
                maxX = Math.max(maxX, xy[i]);
                minY = Math.min(minY, xy[i + 1]);
                maxY = Math.max(maxY, xy[i + 1]);
            }
        }
        return minX <= hi[0] && maxX >= lo[0] && minY <= hi[1] && maxY >= lo[1];
    }

    public ClassObject getClassObject() {
        return cls;
    }

    public DataObject getSubobject(short attributeId) {
        return new DataObject(cls.attributeTypes.get(attributeId), values.get(attributeId));
    }

    /** All parts' points one after the other; partEnds gets the exclusive end of each part. */
    public void complexGeometry(PointArray points, IntArray partEnds) {
        points.clear();
        partEnds.clear();
        for (int[] xy : parts) {
            points.addAll(xy);
            partEnds.add(points.size());
        }
    }

    public void lineGeometry(PointArray points) {
        points.clear();
        points.addAll(parts.get(0));
    }

    public void pointGeometry(int[] xy) {
        xy[0] = parts.get(0)[0];
        xy[1] = parts.get(0)[1];
    }
}
