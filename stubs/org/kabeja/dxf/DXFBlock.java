/* Stand-in for kabeja's DXFBlock (see DXFEntity): a named group of entities. */
package org.kabeja.dxf;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DXFBlock {
    private final String name;
    private final List<DXFEntity> entities = new ArrayList<>();

    public DXFBlock(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void addDXFEntity(DXFEntity entity) {
        entities.add(entity);
    }

    public Iterator getDXFEntitiesIterator() {
        return entities.iterator();
    }
}
