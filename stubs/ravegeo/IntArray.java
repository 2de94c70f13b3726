/* Stand-in for ravegeo's IntArray (see GeoDatabase). */
package ravegeo;

import java.util.ArrayList;
import java.util.List;

public final class IntArray {
    private final List<Integer> values = new ArrayList<>();

    void clear() {
        values.clear();
    }

    void add(int value) {
        values.add(value);
    }

    public int get(int i) {
        return values.get(i);
    }

    public int size() {
        return values.size();
    }
}
