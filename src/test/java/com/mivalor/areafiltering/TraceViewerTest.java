/*
 * Builds a pipeline whose last filter is a ViewFilter over a 4 by 3 grid and runs its only tile
 * processor. It then checks that the TraceViewer frame is visible, reports the value under the
 * mouse and zooms about the middle of the frame. The extent of 40 by 30 at resolution 10 gives
 * exactly the 4 by 3 cells of the grid.
 */
package com.mivalor.areafiltering;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.config.xml.ConfigNode;
import app.config.xml.FilterPipeline;
import app.config.xml.XmlConfig;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/** Needs a display: .ci/run starts Xvfb. */
class TraceViewerTest {

    @Test
    void viewerShowsTheRasterAndZoomsAroundTheMiddle() throws Exception {
        final String config = "<Pipeline><StaticSource name=\"land\">\n....\n.AA.\n....\n</StaticSource>\n<ViewFilter name=\"view\" input=\"land\"/>\n"
                + "<TileProcessor name=\"v\" xmin=\"0\" ymin=\"0\" xmax=\"40\" ymax=\"30\" resolution=\"10\" tileSize=\"4\"/></Pipeline>";
        final FilterPipeline pipeline = new FilterPipeline();
        for (ConfigNode node : new XmlConfig(new ByteArrayInputStream(config.getBytes(StandardCharsets.UTF_8)), null).getChildren()) {
            pipeline.createFilter(node);
        }
        ((TileProcessor) pipeline.getTileProcessors().get(0)).run();
        final TraceViewer viewer = (TraceViewer) pipeline.getLastFilter();
        try {
            assertTrue(viewer.frame.isVisible());
            // Cell (1,1) is in the middle row of three, the only row with A, so it is A whichever
            // way rows are numbered.
            assertEquals("A", viewer.bitmap.palette.stringAt(viewer.bitmap.get(1, 1)));
            viewer.mouseX = 1;
            // The lowest pixel row of the canvas lies over the bottom text row, which is all dots.
            viewer.mouseY = viewer.canvas.getHeight() - 1;
            viewer.updateFields();
            assertTrue(viewer.valueField.getText().startsWith(". "), "the bottom row under the mouse: " + viewer.valueField.getText());
            assertEquals(10.0, viewer.scaleX);
            // World x under the middle pixel, which zooming must keep in place.
            final double middle = viewer.pixelToX(viewer.frame.getWidth() / 2);
            // Zooming in halves the scale from 10 to 5; zooming out doubles it back to 10.
            new ZoomInListener(viewer).actionPerformed(null);
            assertEquals(5.0, viewer.scaleX);
            assertEquals(middle, viewer.pixelToX(viewer.frame.getWidth() / 2), 1e-9);
            new ZoomOutListener(viewer).actionPerformed(null);
            assertEquals(10.0, viewer.scaleY);
            assertEquals(middle, viewer.pixelToX(viewer.frame.getWidth() / 2), 1e-9);
        } finally {
            // Disposing in finally closes the window even when an assertion fails.
            viewer.frame.dispose();
        }
    }
}
