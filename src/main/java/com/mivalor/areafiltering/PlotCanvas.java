package com.mivalor.areafiltering;

import java.awt.BasicStroke;
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.util.ArrayList;

/**
 * Class responsible for displaying a particular plot. To keep the implementation
 * simple, only one instance of such class is allowed per Plot instance (but this
 * is an implementation detail).
 *
 */
final class PlotCanvas extends Canvas {
    private TraceViewer viewer;
    private TraceViewer lock;

    /**
     * Construct a PlotCanvas.
     *
     * @param viewer reference to the main viewer object
     * @param lock the lock used in synchronized statements
     */
    PlotCanvas(TraceViewer viewer, TraceViewer lock) {
        this.viewer = viewer;
        this.lock = lock;
    }

    @Override
    public final void paint(Graphics g) {
        try {
            synchronized (this.lock) {
                super.paint(g);

                TraceViewer v = this.viewer;
                if (viewer.image != null) {
                    // scale image and copy it into canvas
                    int x0 = v.xToPixel(v.viewport.minX);
                    int y0 = v.yToPixel(v.viewport.minY);
                    int x1 = v.xToPixel(v.viewport.maxX());
                    int y1 = v.yToPixel(v.viewport.maxY());
                    g.drawImage(v.image, x0, y0, x1 - x0, y1 - y0, null);

                    if (viewer.savedRings != null) {
                        drawRings(viewer.savedRings, g);
                    }
                }
            }
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Draw a set of rings.
     *
     * @param rings the rings
     * @param g the graphics object
     */
    private void drawRings(ArrayList rings, Graphics g) {
        Color color = new Color(255,255,255,40);
        BasicStroke sw = new BasicStroke(3.0f);
        BasicStroke sw1 = new BasicStroke(3.0f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL, 1.0f, new float[]{10.0f, 10.0f}, 0.0f);
        BasicStroke sw2 = new BasicStroke(3.0f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL, 1.0f, new float[]{4, 16}, 17.0f);

        // Enable anti-aliasing
        Graphics2D g2d = (Graphics2D) g;
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        for (Object renderable : rings) {
            Ring ring = (Ring) renderable;

            double[][] coords = ring.toCoordinates(true);
            double[] ringX = coords[0];
            double[] ringY = coords[1];

            // transform to pixels
            int[] px = new int[ringX.length];
            int[] py = new int[ringX.length];
            for (int i=0; i<ringX.length; i++) {
                px[i] = viewer.xToPixel(ringX[i]);
                py[i] = viewer.yToPixel(ringY[i]);
            }

            g.setColor(color);
            g2d.setStroke(sw);
            g.drawPolyline(px, py, py.length);

            if (ring.getLeftValue() != Integer.MIN_VALUE) {
                // color to the left
                g.setColor(new Color(viewer.palette[ring.getLeftValue()]));
                g2d.setStroke(sw1);
                g.drawPolyline(px, py, py.length);
            }

            if (ring.getRightValue() != Integer.MIN_VALUE) {
                g.setColor(new Color(viewer.palette[ring.getRightValue()]));
                g2d.setStroke(sw2);
                g.drawPolyline(px, py, py.length);
            }
        }

    }
}
