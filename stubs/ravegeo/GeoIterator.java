/* Stand-in for ravegeo's GeoIterator (see GeoDatabase). */
package ravegeo;

import java.util.Iterator;
import java.util.List;

public final class GeoIterator {
    private final Iterator<GeoObject> objects;

    GeoIterator(List<GeoObject> objects) {
        this.objects = objects.iterator();
    }

    public GeoObject createGeoObject() {
        return new GeoObject();
    }

    /** Loads the next object into the given one; false at the end. */
    public boolean next(GeoObject into) {
        if (!objects.hasNext()) {
            return false;
        }
        into.copyOf(objects.next());
        return true;
    }
}
