package com.mivalor.areafiltering;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;

import app.config.xml.ConfigException;
import app.config.xml.ConfigNode;

/**
 * A filter that convolutions discrete values with an NxN kernel. Each kernel
 * value indicates the score to be given to the receptor, if the sender is the
 * selected category. KernelFilter uses the values stored in the Raster's 
 * palette as categories. Weight configuration refers to a category using its
 * name and allows attaching a multiplier to the scores.
 * <p/>
 *
 * <h4>Configuration</h4>
 * <ul>
 * <li><strong>name</strong> (optional string)<br/>
 *     See {@link Node}.
 * </li>
 * <li>input (optional string)<br/>
 *     See {@link Node}.
 * </li>
 * <li><strong>kernel</strong> (accepted children: row)<br/>
 *     At least one row must be given.
 *	 <ul>
 *		 <li><strong>row</strong> (text string)<br/>
 *			 Elements, separated by spaces. The first row represents the
 *			 top of the filter.
 *		 </li>
 *	 </ul>
 * </li>
 * <li><strong>type</strong> (optional string, not used in conjunction with kernel)<br/>
 *     Valid values:
 *	 <ul>
 *	 	<li>square/5/3/1<br/>
 *			Creates a square kernel of size 2*n-1, where n is the number of the 
 *			values listed, and the numbers indicate the values of each ring of
 *			the square from the outermost inwards. In the example "5/3/1", 
 *			the kernel is five wide, the edges have value 5, the next ring
 *			has value 3 and the center has value 1.
 *      </li>
 *		<li>circular/5/3/1<br/>
 *			Creates a circular kernel of size 2*n-1, where n is the number of
 *			values. The value of each element is linearly interpolated between
 *			the listed values by its distance from the center divided by
 *			sqrt(2), the last value being at the center.
 *		 </li>
 *		 <li>closest</li>
 *     </ul>
 * </li>
 * <li><strong>weight</strong> (optional children)<br/>
 *     Used for setting the multiplier for specific categories.
 *	 <ul>
 *		 <li><strong>category</strong> (string)<br/>
 *			 The name of the category in question.
 *		 </li>
 *		 <li><strong>value</strong> (optional float, default=1)<br/>
 *			 The multiplier for this category.
 *		 </li>
 *	 </ul>
 * </li>
 * <li><strong>triggerType</strong><br/>
 *     The same as the "type" parameter, but defines a kernel for testing
 *     applicability of the filter itself. Before applying weights to
 *     a pixel, the filter will convolutionate the source using this kernel,
 *     counting the cells that share the class of the pixel, and compute
 *     a number that is used for testing the trigger* values.
 * </li>
 * <li><strong>triggerMin</strong> (optional float)<br/>
 *     Defines the minimum value that triggerKernel*source has to be for the
 *     filter to be applied. The default value means no mimum.
 * </li>
 * <li><strong>triggerMax</strong> (optional float)<br/>
 *     Defines the maximum value that triggerKernel*source has to be for the
 *     filter to be applied. The default value means no maximum.
 * </li>
 * </ul>
 */
public final class KernelFilter extends Node {
	
	/**
	 * Row-major, size by size; the first row is the top of the filter.
	 */
	private final float kernel[];
	private final int size;
	/** Per-category scalar, 0..255 */
	private float weights[] = new float[256];
	
	/**
	 * Category name to Float multiplier; null when the configuration has no weight children.
	 */
	private HashMap categoryWeights;
	
	private final float[] triggerKernel;
	private final int triggerSize;
	/**
	 * The int extremes stand for "no bound"; both are compared inclusively against the trigger
	 * total.
	 */
	private float triggerMin = Integer.MIN_VALUE;
	private float triggerMax = Integer.MAX_VALUE;
	
	private static final Logger log = Logger.getLogger(KernelFilter.class.getName());

	public KernelFilter(ConfigNode cfg, Map registered) throws ConfigException {
		super(cfg.getStringOr("name", "unnamed"), 
				(Node) registered.get(cfg.getStringOr("input", "_prev_")));

		// Parsing/generating kernel
		String kernelType;
		// A type takes precedence, so kernel rows are read only when no type is given.
		if ((kernelType = cfg.getStringOr("type", null)) != null )
			kernel = parseKernelType(kernelType);
		else {
			ConfigNode cfgKernel = cfg.getChild("kernel");
			ConfigNode rows[] = cfgKernel.getChildrenNamed("row");
			if (rows.length == 0)
				throw new ConfigException("No rows in kernel");
			kernel = new float[rows.length * rows.length];
			int index = 0;
			for (ConfigNode row : rows) {
				String s[] = row.getText().split(" +");
				// Every row must hold as many elements as there are rows, which keeps the kernel
				// square.
				if (s.length != rows.length)
					throw new ConfigException("Invalid length of row");
				for (String v : s)
					kernel[index++] = Float.parseFloat(v);
			}
		}
		// Exact for every accepted kernel, since all of them have edge*edge elements.
		size = (int) Math.sqrt(kernel.length);
		
		categoryWeights = buildWeights(cfg);
		registered.put(getName(), this);
		// Stays all 1 until applyWeights, which rewrites it only when weights are configured.
		Arrays.fill(weights, 1);
		
		// Building the trigger kernel
		triggerKernel = parseKernelType(cfg.getStringOr("triggerType", null));
		// 0 when triggerType is absent or "disabled"; the trigger branch is then skipped.
		triggerSize = triggerKernel == null ? 0 : (int) Math.sqrt(triggerKernel.length);
		triggerMin = cfg.getFloat("triggerMin", triggerMin);
		triggerMax = cfg.getFloat("triggerMax", triggerMax);
	}
	
	/**
	 * Returns null for no weight children; a repeated category keeps its last value.
	 */
	static HashMap buildWeights(ConfigNode cfg) {
		if (cfg == null)
			return null;
		ConfigNode weightNodes[] = cfg.getChildrenNamed("weight");
		if (weightNodes.length == 0)
			return null;
		HashMap registration = new HashMap();
		for (ConfigNode element : weightNodes)
			registration.put(element.getString("category"), element.getFloat("value", 1f));
		return registration;
	}

	private static float[] parseKernelType(String kernelType) throws ConfigException {
		if (kernelType == null)
			return null;
		String s[] = kernelType.split("/");
		if (s.length == 0)
			throw new ConfigException("Invalid type");
		if (s[0].equalsIgnoreCase("square")) {
			// n values give edge 2n-1, e.g. "square/5/3/1" gives 4 parts, 3 values and edge 5.
			int edge = (s.length - 1) * 2 - 1;
			float result[] = new float[edge * edge], configured[] = new float[s.length - 1];
			for (int i = 0 ; i < configured.length ; i ++)
				configured[i] = Float.parseFloat(s[i+1]);
			
			for (int y = 0 ; y < edge ; y ++)
				for (int x = 0 ; x < edge ; x ++) {
					// Distance to the nearest border picks the ring; index 0 is the outermost
					// value.
					int center = Math.min(x, Math.min(y, Math.min(edge - 1 - x, edge - 1 - y)));
					result[y * edge + x] = configured[center];
				}
			return result;
		}
		else if (s[0].equalsIgnoreCase("circular")) {
			int edge = (s.length - 1) * 2 - 1;
			float result[] = new float[edge * edge], configured[] = new float[s.length - 1];
			for (int i = 0 ; i < configured.length ; i ++)
				configured[i] = Float.parseFloat(s[i+1]);
			// cfg list holds outer radius, linearily interpolate the inside
			
			for (int y = 0 ; y < edge ; y ++)
				for (int x = 0 ; x < edge ; x ++) {
					double distance = distance(x, y, edge); 
					// Corners reach radius n-1, the outermost value. In 5/3/1 the middle of an
					// edge has radius 1.414, giving 0.414*5 + 0.586*3 = 3.83.
					double radius = distance / 1.4142135623730951d;
					int low = (int) Math.floor(radius);
					int high = (int) Math.ceil(radius);
					result[y * edge + x] = low == high ?
							configured[configured.length - 1 - low] :
							(float) (radius - low) * configured[configured.length - 1 - high] +
							(1 - (float) (radius - low)) * configured[configured.length - 1 - low];
				}
			return result;
		}
		else if (s[0].equalsIgnoreCase("closest")) {
			// Creates a kernel whose values grow towards the center. Cells beyond
			// the radius get 0, and each group of cells at equal distance gets
			// 1.0001 times the sum of all values given to the cells farther out.
			if (s.length != 2)
				throw new ConfigException("Invalid number of arguments to extend kernel, expected 1, found " + (s.length-1));
			int radius = Integer.parseInt(s[1]);
			int edge = radius * 2 + 1;
			ArrayList cells = new ArrayList();
			float result[] = new float[edge * edge];
			for (int y = 0 ; y < edge ; y ++)
				for (int x = 0 ; x < edge ; x ++) {
					double distance = distance(x, y, edge);
					// The tolerance keeps cells at exactly the radius despite rounding in sqrt.
					if (distance > radius + 1e-5)
						result[y * edge + x] = 0;
					else
						cells.add(new DistanceCell(x, y, distance));
				}
			Collections.sort(cells);
			// A nonzero start makes the first group's multiplier nonzero.
			float total = 1e-4f, lastMultiplier = 1e-4f;
			double lastDistance = 1e10;
			for (Iterator it = cells.iterator() ; it.hasNext() ;) {
				DistanceCell cell = (DistanceCell) it.next();
				// A new group starts whenever the distance drops, so cells must come farthest
				// first.
				if (cell.distance < lastDistance) {
					lastDistance = cell.distance;
					// With unit weights each group outscores all farther cells combined, so the
					// nearest category wins. With radius 1 the corners get 0, the edges 1.0001e-4
					// each and the center about 5.0009e-4.
					lastMultiplier = 1.0001f * total;
				}
				result[cell.y * edge + cell.x] = lastMultiplier;
				total += lastMultiplier;
			}
			log.trace("Center value in closest kernel is " + lastMultiplier);
			return result;
		}
		else if (s[0].equalsIgnoreCase("allsame")) {
			if (s.length != 3)
				throw new ConfigException("Invalid type, " + kernelType );
			// "allsame/3/1" gives a 3x3 kernel of 1s.
			int size = Integer.parseInt(s[1]);
			float result[] = new float[size * size], value = Float.parseFloat(s[2]);
			Arrays.fill(result, value);
			return result;
		}
		else if (s[0].equalsIgnoreCase("custom"))
			throw new ConfigException("Invalid type, " + kernelType);
		else if (s[0].equalsIgnoreCase("disabled"))
			return null;
		else 
			throw new ConfigException("Invalid kernel type: " + kernelType);
	}
	
	/**
	 * Returns the radial distance from the center of the cell.
	 */
	private static double distance(int x, int y, int edgeLength) {
		// The center index is (edge-1)/2, e.g. 2 for edge 5.
		int x2 = x - (edgeLength-1) / 2, y2 = y - (edgeLength-1) / 2;
		return Math.sqrt(x2 * x2 + y2 * y2);
	}
	
	/**
	 * Updates the weights array according to the values stored in the categories hashmap.
	 */
	static void applyWeights(Raster source, HashMap categories, float[] output) {
		// Leaves output untouched, keeping the 1s filled by the constructor.
		if (categories == null) 
			return;
		for (int i = 0 ; i < 256 ; i ++) {
			String cat = source.palette.stringAt(i);
			float w = 1;
			Float configured;
			// Palette indices without a name, or names without a configured weight, get 1.
			if (cat != null && (configured = (Float) categories.get(cat)) != null)
				w = configured;
			output[i] = w;
		}
	}

	
	/**
	 * Returns the most valuable category class of the input.
	 */
	private byte findMaxLabel(Raster source, int centerx, int centery, float scores[], int length) {
		// Only the first length scores, one per palette entry, are reset.
		Arrays.fill(scores, 0, length, 0);
		int
			startx = centerx - size / 2, endx = centerx + size / 2 + 1,
			starty = centery - size / 2, endy = centery + size / 2 + 1,
			label;
		float max = -999999f;
		byte maxLabel = 0;
		for (int y = starty ; y < endy ; y ++)
			for (int x = startx ; x < endx ; x ++) {
				label = source.get(x, y) & 255;
				scores[label] += weights[label] * 
					kernel[(y - centery + size / 2) * size + (x - centerx + size / 2)];
				// Strict comparison lets ties go to the label that first reaches the top score in
				// row-major order.
				if (scores[label] > max) {
					max = scores[label];
					maxLabel = (byte) label;
				}
			}
		return maxLabel;
	}

	@Override
	public final Raster createChild(Bounds bounds, int width, int height, String dim) throws FilterException {
		// Create a parent matching the same bounds, but with a border
		int border = (size-1) / 2;
		Node parent = getParent(); 
		// Grow the bounds by the border, scaled to map units
		double borderY = border / (double) height, borderX = border / (double) width;
		// The border in pixels converted to map units. With size 5, width 100 and bounds.width
		// 1000, the margin is 20 on each side.
		double marginX = borderX * bounds.width, marginY = borderY * bounds.height;
		Raster source = parent.createChild(
				new Bounds(bounds.minX - marginX, bounds.minY - marginY,
						bounds.minX + bounds.width + marginX, bounds.minY + bounds.height + marginY),
				width + border*2, height + border*2, dim);
		long start = System.currentTimeMillis();
		applyWeights(source, categoryWeights, weights);

		// The parent may return fewer pixels than requested, which can leave nothing after
		// removing the borders.
		int maxx = source.getWidth() - border * 2, maxy = source.getHeight() - border * 2;
		if (maxx <= 0 || maxy <= 0)
			return new Raster(0, 0, source.palette);
		Raster result = new Raster(maxx, maxy, source.palette); 
		// Indexed by unsigned label 0..255.
		float scores[] = new float[257];
		int length = source.palette.size();
		int endx = source.getWidth() - border, endy = source.getHeight() - border;
		if (triggerKernel == null) {
			for (int y = border ; y < endy ; y ++)
				for (int x = border ; x < endx ; x ++)
					result.set(x - border, y - border, findMaxLabel(source, x, y, scores, length));
		}
		else {
			// Flags the class of the current pixel with 1, all others with 0
			float source2[] = new float[256];
			Arrays.fill(source2, 0);
			for (int y = border ; y < endy ; y ++)
				for (int x = border ; x < endx ; x ++) {
					int center = source.get(x, y) & 255;
					// Only cells sharing the center's class count towards the trigger total.
					source2[center] = 1;
					
					// Convolutionate
					int startx2 = Math.max(0, x - triggerSize/2), endx2 = Math.min(source.getWidth(), x + triggerSize/2 + 1);
					int starty2 = Math.max(0, y - triggerSize/2), endy2 = Math.min(source.getHeight(), y + triggerSize/2 + 1);
					float total = 0;
					for (int y2 = starty2 ; y2 < endy2 ; y2 ++)
						for (int x2 = startx2 ; x2 < endx2 ; x2 ++)
							total += source2[source.get(x2, y2) & 255] * triggerKernel[(y2 - y + triggerSize/2) * triggerSize + (x2 - x +triggerSize/2)];
					
					// Reset so the next pixel starts from all zeros.
					source2[center] = 0;
					
					boolean trigger = total >= triggerMin && total <= triggerMax;
					
					// Pixels outside the trigger range are copied unchanged.
					if (trigger)
						result.set(x - border, y - border, findMaxLabel(source, x, y, scores, length));
					else
						result.set(x - border, y - border, source.get(x, y));
				}
		}
		// Timing starts after the parent raster is built, so it covers only this filter's work.
		log.trace("KernelFilter " + getName() + ", " + (System.currentTimeMillis() - start) + "ms");
		return result;
	}
	
}
