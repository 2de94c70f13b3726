/* Stand-in for kabeja's DXFLayer (see DXFEntity): the entities of one layer, by type. */
package org.kabeja.dxf;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DXFLayer {
    private final Map<String, List<DXFEntity>> entities = new LinkedHashMap<>();

    public void addDXFEntity(DXFEntity entity) {
        entities.computeIfAbsent(entity.getType(), t -> new ArrayList<>()).add(entity);
    }

    public Iterator getDXFEntityTypeIterator() {
        return entities.keySet().iterator();
    }

    public List getDXFEntities(String type) {
        return entities.get(type);
    }
}
