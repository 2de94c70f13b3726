package com.mivalor.areafiltering;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * Writes polygons as XML into one file per tile under the chosen directory.
 *
 */
final class XmlPolygonWriter extends TileWriter {
    /** Output stream for XML data. */
    private final PrintWriter writer;

    /**
     * Construct the XmlPolygonWriter.
     * @param factory the factory
     * @param directory directory where the file will be stored
     * @param tileId  tile id (used to write output into one file per tile)
     * @throws FileNotFoundException if error occurred
     */
    public XmlPolygonWriter(XmlStoreFactory factory,
                            String directory, String tileId)
            throws FileNotFoundException {
        // Appends: the parts of a split tile share its file
        this.writer = new PrintWriter(new FileOutputStream(directory + File.separatorChar + tileId + ".xml", true));
    }

    @Override
    public final void writePolygon(ArrayList ringXs, ArrayList ringYs,
                             String name, String tileId) {
        writePolygonRing(ringXs, ringYs, 0, name, tileId);
    }

    /**
     * Write one ring into the XML file.
     * @param ringXs the x coordinates of each ring, the outer ring first
     * @param ringYs the y coordinates of each ring, the outer ring first
     * @param index the index of the ring to write
     * @param name the name of the polygon, or null
     * @param tileId the tile id of the polygon, or null
     */
    private void writePolygonRing(ArrayList ringXs, ArrayList ringYs, int index,
                                  String name, String tileId) {
        double[] xs = (double[]) ringXs.get(index);
        double[] ys = (double[]) ringYs.get(index);

        writer.print("<CustomPolygon ");
        if (name != null) {
            writer.print("name=\"" + StringEscapeUtils.escapeXml10(name) + "\" ");
        }
        if (tileId != null) {
            writer.print("tileId=\"" + tileId + "\" ");
        }
        writer.print("posList=\"");
        for (int i=0; i<xs.length; i++) {
            writer.print(xs[i]);
            writer.print(' ');
            writer.print(ys[i]);
            writer.print(' ');
        }
        writer.println("\">");

        if (index == 0) {
            // it is outer ring, so it might contain some inner rings
            for (int i=1; i<ringXs.size(); i++) {
                writePolygonRing(ringXs, ringYs, i, null, null);
            }
        }

        writer.println("</CustomPolygon>");
    }

    @Override
    public final void finish() {
        writer.close();
    }
}
