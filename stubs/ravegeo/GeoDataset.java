/* Stand-in for ravegeo's GeoDataset (see GeoDatabase): classes and objects of one dataset. */
package ravegeo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class GeoDataset {
    private final double[] factors;
    final Map<String, ClassObject> classes = new HashMap<>();
    final List<GeoObject> objects = new ArrayList<>();

    GeoDataset(double factorX, double factorY) {
        factors = new double[] { factorX, factorY };
    }

    /** The map units of one integer coordinate step along the axis (0 = x, 1 = y). */
    public double getFactor(int axis) {
        return factors[axis];
    }

    public ClassObject classObjectByName(String name) {
        return classes.get(name);
    }

    /** Iterates the objects of the class, up to the level, whose bounds meet the box lo..hi. */
    public GeoIterator getIterator(String className, int[] lo, int[] hi, int level) {
        final List<GeoObject> found = new ArrayList<>();
        for (GeoObject o : objects) {
            if (o.getClassObject().name.equals(className) && o.level <= level && o.intersects(lo, hi)) {
                found.add(o);
            }
        }
        return new GeoIterator(found);
    }
}
