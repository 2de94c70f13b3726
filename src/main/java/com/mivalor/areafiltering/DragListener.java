package com.mivalor.areafiltering;

import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;

/**
 * Class for tracking the mouse dragging operation. It is used to scroll through the data.
 *
 */
final class DragListener implements MouseMotionListener {
    private TraceViewer viewer;
    private TraceViewer lock;

    /**
     * Constructs the mouse motion listener.
     * @param viewer reference to the main viewer
     * @param lock lock object used in synchronized statements
     */
    DragListener(TraceViewer viewer, TraceViewer lock) {
        this.viewer = viewer;
        this.lock = lock;
    }

    @Override
    public final void mouseDragged(MouseEvent e) {
        synchronized (this.lock) {
            int deltaX = e.getX() - viewer.mouseX;
            int deltaY = e.getY() - viewer.mouseY;

            viewer.originX = viewer.quantize(viewer.scaleX, viewer.originX - viewer.scaleX * deltaX);
            viewer.originY = viewer.quantize(viewer.scaleY, viewer.originY + viewer.scaleY * deltaY);

            viewer.mouseX = e.getX();
            viewer.mouseY = e.getY();

            viewer.updateFields();
        }
        viewer.canvas.repaint();
    }

    @Override
    public final void mouseMoved(MouseEvent e) {
        synchronized (this.lock) {
            viewer.mouseX = e.getX();
            viewer.mouseY = e.getY();

            viewer.updateFields();
        }
    }
}
