/*
 * Stand-in for the ravegeo geo database library, which no registry serves: only the members that
 * com.mivalor.areafiltering.RaveGeoSource calls, reading a small text format of its own:
 *
 *   dataset <name> <factorX> <factorY>      coordinates are integers; times the factor they are map units
 *   class <name> <baseType>                 6/9 polygon, 2/5/8 line, else point
 *   attribute <name> <string|enum|int|short|byte|boolean|float|double>
 *   object [level=<n>] <attribute>=<value> ... : x y, x y, ... | x y, ...   ("|" starts another part)
 *
 * Lines starting with # are comments; a value may not hold spaces (write _ for them).
 */
package ravegeo;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

public final class GeoDatabase {
    private final Map<String, GeoDataset> datasets = new HashMap<>();

    private GeoDatabase() {
    }

    /** Opens the database file that the connection string names; the key is not checked. */
    public static GeoDatabase create(String connection, String key) {
        final GeoDatabase db = new GeoDatabase();
        GeoDataset dataset = null;
        ClassObject cls = null;
        try {
            for (String line : Files.readAllLines(Paths.get(connection), StandardCharsets.UTF_8)) {
                final String[] w = line.trim().split("\\s+");
                switch (w[0]) {
                    case "dataset":
                        dataset = new GeoDataset(Double.parseDouble(w[2]), Double.parseDouble(w[3]));
                        db.datasets.put(w[1], dataset);
                        break;
                    case "class":
                        cls = new ClassObject(w[1], Integer.parseInt(w[2]));
                        dataset.classes.put(w[1], cls);
                        break;
                    case "attribute":
                        cls.addAttribute(w[1], new ClassObject(w[2], 0));
                        break;
                    case "object":
                        dataset.objects.add(GeoObject.parse(cls, line.trim().substring(6)));
                        break;
                    default:
                        break;
                }
            }
        } catch (IOException e) {
            throw new IllegalArgumentException("Could not open the geo database " + connection, e);
        }
        return db;
    }

    public GeoDataset getDataset(String name) {
        final GeoDataset dataset = datasets.get(name);
        if (dataset == null) {
            throw new IllegalArgumentException("No dataset " + name);
        }
        return dataset;
    }
}
