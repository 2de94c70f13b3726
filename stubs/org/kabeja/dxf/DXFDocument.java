/* Stand-in for kabeja's DXFDocument (see DXFEntity): the blocks and the layers of a drawing. */
package org.kabeja.dxf;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class DXFDocument {
    private final Map<String, DXFBlock> blocks = new LinkedHashMap<>();
    private final Map<String, DXFLayer> layers = new LinkedHashMap<>();

    public void addDXFBlock(DXFBlock block) {
        blocks.put(block.getName(), block);
    }

    public void addDXFEntity(DXFEntity entity) {
        layers.computeIfAbsent(entity.getLayerName(), n -> new DXFLayer()).addDXFEntity(entity);
    }

    public Iterator getDXFBlockIterator() {
        return blocks.values().iterator();
    }

    public Iterator getDXFLayerIterator() {
        return layers.values().iterator();
    }
}
