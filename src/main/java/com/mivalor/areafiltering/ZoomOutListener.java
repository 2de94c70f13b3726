/*
 * Zooms the trace viewer out by a factor of two on both axes, keeps the data point under the
 * frame's centre in place, then repaints the canvas.
 */
package com.mivalor.areafiltering;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Listener for buttons used to zoom out.
 *
 */
final class ZoomOutListener implements ActionListener {
    private TraceViewer viewer;

    ZoomOutListener(TraceViewer viewer) {
        this.viewer = viewer;
    }

    @Override
    public final void actionPerformed(ActionEvent e) {

        // Read the centre pixel's data coordinates before and after zooming.
        double lastMouseX = viewer.pixelToX(viewer.frame.getWidth()/2);
        double lastMouseY = viewer.pixelToY(viewer.frame.getHeight()/2);
        viewer.zoomOutX(2.0);
        viewer.zoomOutY(2.0);
        double newMouseX = viewer.pixelToX(viewer.frame.getWidth()/2);
        double newMouseY = viewer.pixelToY(viewer.frame.getHeight()/2);
        // Shift the origin by the difference so the centre point stays where it was on screen.
        viewer.originX -= newMouseX - lastMouseX;
        viewer.originY -= newMouseY - lastMouseY;

        viewer.canvas.repaint();
    }
}
