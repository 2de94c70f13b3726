package com.mivalor.areafiltering;

import app.config.xml.ConfigNode;
import java.io.File;
import java.io.FileNotFoundException;

/**
 * Factory for saving polygons as XML.
 */
public final class XmlStoreFactory extends TileCleaner {
    /** Directory for storing the created XML files. */
    private final String directory;

    /**
     * Constructs the XmlStoreFactory object.
     * @param cfgNode configuration node
     */
    public XmlStoreFactory(ConfigNode cfgNode) {
        this.directory = cfgNode.getStringOr("directory", ".");
        File dir = new File(this.directory);

        dir.mkdir();
    }

    /**
     * Deletes the polygons written for the tile, which is then traced afresh, or again in parts.
     * @param tileId the tile identifier
     */
    @Override
    public final void cleanTile(String tileId) {
        new File(this.directory, tileId + ".xml").delete();
    }

    /**
     * Open a tile.
     * @param tileId the tile identifier
     * @return the tile writer object
     */
    @Override
    public final TileWriter openTile(String tileId) {
        try {
            return new XmlPolygonWriter(this, this.directory, tileId);
        } catch (FileNotFoundException e) {
            throw new RuntimeException(e);
        }
    }
}
