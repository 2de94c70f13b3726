/*
 * Passes rasters through unchanged from an embedded vectorizer or from the parent node and, while
 * its Enabled box is ticked, shows each one in an AWT window. createChild stores the raster,
 * viewport, origin and per-pixel scale under the object lock, and paints the values through a
 * 256-color palette. The pixel and world conversions, the zoom methods and updateFields then read
 * that shared state to show the coordinates and the value under the mouse. Zooming changes only
 * the scales, so the origin stays at the canvas's lower-left corner.
 */
package com.mivalor.areafiltering;

import app.config.xml.ConfigNode;
import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Canvas;
import java.awt.Checkbox;
import java.awt.Frame;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Map;

public final class TraceViewer extends Node {
    private final static int MAX_SIZE = 1000;

    Frame frame;
    BufferedImage image;
    Canvas canvas;
    TextField xField;
    TextField yField;
    TextField valueField;
    TextField statusField;
    Raster bitmap;
    String lastName = "";
    ArrayList savedRings;
    Bounds viewport;
    double originX;
    double originY;
    double scaleX;
    double scaleY;
    int[] palette;
    private final Renderable colors;
    int mouseX = 0;
    int mouseY = 0;

    private final boolean hidden;
    private boolean dragging = false;
    private boolean enabled = true;
    private Checkbox enabledBox;

    private double zoom = 1.0;
    protected boolean active = true;
    private Vectorizer vectorizer = null;

    public TraceViewer(ConfigNode config, Map namedSources) {
       // The input node is looked up in namedSources by the configured "input" name, defaulting to
       // the key _prev_; the viewer then registers itself there under its own name.
       super(config.getStringOr("name", "unnamed"),
          (Node)namedSources.get(config.getStringOr("input", "_prev_")));
       hidden = false;
       namedSources.put(getName(), this);
       this.enabled = config.getBoolean("enabled", this.enabled);

       ConfigNode vectorizerNode = config.getChild("Vectorizer");
       if (vectorizerNode != null) {
          this.vectorizer = new Vectorizer(vectorizerNode, namedSources);
          // storeRings is switched on so that createChild can copy the vectorizer's last rings
          // into savedRings.
          this.vectorizer.storeRings = true;
       }

       // Hard-coded palette of distinct colors for the raster values
       palette = new int[256];
       // Five loops fill exactly 256 entries: the first two give 32 colors each (4 reds x 4 greens
       // x 2 blues), the first written backwards into 31..0, and the last three add 64 each, with
       // channels offset by 48, 16 and 32.
       int n = 0;
       for (int r = 0; r < 256; r+=256/4) {
          for (int g = 0; g < 256; g+=256/4) {
             for (int b = 256/4; b < 256; b+=256/2) {
                palette[31-(n++)] = (255 << 24) | (r << 16) | (g << 8) | b;
             }
          }
       }
       for (int r = 0; r < 256; r+=256/4) {
          for (int g = 0; g < 256; g+=256/4) {
             for (int b = 0; b < 256; b+=256/2) {
                palette[n++] = (255 << 24) | (r << 16) | (g << 8) | b;
             }
          }
       }
       for (int r = 3*256/16; r < 256; r+=256/4) {
          for (int g = 3*256/16; g < 256; g+=256/4) {
             for (int b = 3*256/16; b < 256; b+=256/4) {
                palette[n++] = (255 << 24) | (r << 16) | (g << 8) | b;
             }
          }
       }
       for (int r = 256/16; r < 256; r+=256/4) {
          for (int g = 256/16; g < 256; g+=256/4) {
             for (int b = 256/16; b < 256; b+=256/4) {
                palette[n++] = (255 << 24) | (r << 16) | (g << 8) | b;
             }
          }
       }
       for (int r = 2*256/16; r < 256; r+=256/4) {
          for (int g = 2*256/16; g < 256; g+=256/4) {
             for (int b = 2*256/16; b < 256; b+=256/4) {
                palette[n++] = (255 << 24) | (r << 16) | (g << 8) | b;
             }
          }
       }

       this.colors = null;

       // Set up the window
       frame = new Frame(getName());

       // Set up the canvas and its mouse listener
       this.canvas = new PlotCanvas(this, this);
       canvas.addMouseMotionListener(
          new DragListener(this, this));

       // Set up viewport controls
       Panel controls = new Panel();

       // Set up enabled checkbox
       enabledBox = new Checkbox("Enabled", this.enabled);
       controls.add(enabledBox);

       // Set up zoom buttons
       final Button in = new Button("+");
       in.addActionListener(new ZoomInListener(this));
       controls.add(in);
       final Button out = new Button("-");
       out.addActionListener(new ZoomOutListener(this));
       controls.add(out);

       // Set up coordinate fields
       this.xField = new TextField("----", 15);
       this.yField = new TextField("----", 15);
       this.valueField = new TextField("----", 50);
       this.statusField = new TextField("----", 25);
       controls.add(this.xField);
       controls.add(this.yField);
       controls.add(this.valueField);
       controls.add(this.statusField);

       // Lay out the canvas and the controls
       frame.setLayout(new BorderLayout());
       frame.add("Center", this.canvas);
       frame.add("North", controls);
       frame.setVisible(true);
    }

    @Override
    public final Raster createChild(Bounds viewport, int width, int height, String name) {
       // Let the input produce the raster
       final Raster source = this.activeFilter().createChild(viewport, width, height, name);

       synchronized (this) {
          // The checkbox state, not the enabled field, decides whether the view is refreshed; the
          // source raster is returned either way.
          if (this.enabledBox.getState()) {

             if (vectorizer != null)
                savedRings = new ArrayList(vectorizer.getLastRings());

             this.viewport = viewport; // Store range
             this.bitmap = source; // Store last view
             this.lastName = name;

             this.originX = viewport.minX;
             this.originY = viewport.minY;
             // World units per pixel; a 500-unit-wide viewport drawn 250 pixels wide gives a
             // scaleX of 2.
             this.scaleX = this.viewport.width / width;
             this.scaleY = this.viewport.height / height;

             long start = System.currentTimeMillis();

             int n = width * height;
             int[] pixels = new int[n];
             for (int r = 0; r < source.getHeight(); r++) {
                for (int c = 0; c < source.getWidth(); c++) {
                   int color = source.get(c, r);
                   // Only the low 8 bits of each value index the palette, so the values 256 and 0
                   // share a color.
                   pixels[r*width+c] = palette[color & 255];
                }
             }
             image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
             image.setRGB(0, 0, width, height, pixels, 0, width);
             // The frame's extra width and height around the canvas are added back, and the frame
             // is capped at MAX_SIZE, so a 1200-pixel-wide raster gives a 1000-pixel-wide frame.
             int wwidth = frame.getWidth() - canvas.getWidth();
             int wheight = frame.getHeight() - canvas.getHeight();
             frame.setSize(Math.min(MAX_SIZE, width + wwidth), Math.min(MAX_SIZE, height + wheight));
             canvas.setSize(width, height);
             canvas.repaint();

             long end = System.currentTimeMillis();
             System.out.println("Viewed by \"" + getName() + "\" in " + (end-start) + "ms");
          }
       }

       return source;
    }

    static double quantize(double precision, double value) {
       return Math.round(value / precision) * precision;
    }

    private String formatCoord(double value) {
       String text = quantize(0.00001, value) + "";
       // After rounding to 0.00001 the text is cut to nine characters, so -12345.6789 shows as
       // -12345.67.
       if (text.length() > 9)
          text = text.substring(0, 9);
       return text;
    }


    final double pixelToX(int pX) {
       return (pX * scaleX) + originX;
    }
    final double pixelToY(int pY) {
       // Canvas rows count down from the top while y grows upward: with a 400-pixel canvas, pY 0
       // maps to originY + 400 * scaleY.
       return ((canvas.getHeight() - pY) * scaleY) + originY;
    }

    final int xToPixel(double x) {
       // Adding 0.5 before the int cast rounds to the nearest pixel for points at or right of the
       // origin.
       return (int)((x - originX) / scaleX + 0.5);
    }

    final int yToPixel(double y) {
       return canvas.getHeight() - (int)((y - originY) / scaleY + 0.5);
    }

    final void zoomInX(double factor) {
       // Dividing the scale shows fewer world units per pixel; a factor of 2 halves scaleX and
       // doubles the apparent size.
       scaleX /= factor;
    }

    final void zoomInY(double factor) {
       scaleY /= factor;
    }

    final void zoomOutX(double factor) {
       scaleX *= factor;
    }

    final void zoomOutY(double factor) {
       scaleY *= factor;
    }

    // Shows the coordinates and the raster value under the mouse
    final void updateFields() {
       double x = pixelToX(mouseX);
       double y = pixelToY(mouseY);
       xField.setText(formatCoord(x));
       yField.setText(formatCoord(y));
       if (image != null) {
          // Column and row come from the stored viewport and image size, not from the zoomed
          // scales.
          int px = (int)(image.getWidth() * (x - viewport.minX) / viewport.width);
          // y is the top edge of the mouse's pixel, the bottom edge of the raster row above it
          int py = (int)Math.ceil(image.getHeight() * (y - viewport.minY) / viewport.height) - 1;
          // On a 100-row image, a fraction of exactly 0.5 gives ceil(50) - 1 = row 49; indices
          // outside the stored raster show a dash.
          if (px >= 0 && px < bitmap.getWidth() && py >= 0 && py < bitmap.getHeight()) {
             int value = bitmap.get(px, py) & 255;
             // The raster's palette supplies a text label for the value, shown with the number in
             // brackets.
             valueField.setText(bitmap.palette.stringAt(value) + " (" + value + ")");
          } else {
             valueField.setText("-");
          }
       } else {
          valueField.setText("-");
       }
       statusField.setText(lastName);
       xField.repaint();
       yField.repaint();
       valueField.repaint();
    }

    /**
     * Specs go to the embedded vectorizer when one exists and otherwise to the Node
     * implementation, the same choice activeFilter makes for createChild.
     */
    @Override
    public final void propagate(String spec) {
       // Route through the embedded vectorizer when there is one
       if (vectorizer != null)
          vectorizer.propagate(spec);
       else
          super.propagate(spec);
    }

    private Node activeFilter() {
       return this.vectorizer != null
          ? this.vectorizer
          : this.getParent();
    }
}
