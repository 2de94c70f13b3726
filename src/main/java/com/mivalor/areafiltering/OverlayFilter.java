package com.mivalor.areafiltering;

import java.util.Arrays;
import java.util.Map;

import app.config.xml.ConfigNode;

/**
 * Overlaider allows overwriting the first, second, or both layers with a class 
 * determined by combinations of both layers.
 * <p/>
 * Parameters:
 * <ul>
 * <li>input - name of hte first layer, "_prev_" for previous.</li>
 * <li>input2 - name of the second layer.</li>
 * </ul>
 * Use <function> children to determine the outcome with:
 * <ul>
 * <li>cat1 - name of the category from first layer to use. Use "*" to match
 * 		any category. Defaults to "*".</li>
 * <li>cat2 - name of the category from second layer to use. Use "*" to match
 * 		any category. Defaults to "*".</li>
 * <li>catOut - name of the category to overwrite with mathed filter</li>
 * </ul>
 */
public final class OverlayFilter extends Node {
	
	private final String rules[];
	private final byte lookup[] = new byte[65536];
	private final Node base;
	
	public OverlayFilter(ConfigNode cfg, Map registered) {
		super(cfg.getStringOr("name", "unnamed"), 
				(Node) registered.get(cfg.getStringOr("input", "_prev_")));
		base = (Node) registered.get(cfg.getString("input2"));
		registered.put(getName(), this);
		
		ConfigNode functions[] = cfg.getChildrenNamed("function");
		rules = new String[functions.length * 3];
		for (int i = 0 ; i < functions.length ; i ++) {
			ConfigNode fn = functions[i];
			rules[i * 3] = nullIfWildcard(fn.getStringOr("cat1", "*"));
			rules[i * 3 + 1] = nullIfWildcard(fn.getStringOr("cat2", "*"));
			rules[i * 3 + 2] = fn.getString("catOut");
		}
	}
	
	private static String nullIfWildcard(String s) {
		if ("*".equals(s))
			return null;
		return s;
	}

	@Override
	public final Raster createChild(Bounds aoi, int width, int height, String dim) throws FilterException {
		Raster source1 = null, source2 = null;
		String err1 = null, err2 = null;
		try {
			source1 = getParent().createChild(aoi, width, height, dim);
		}
		catch (FilterException e) { err1 = e.message; }
		try {
			source2 = base.createChild(aoi, width, height, dim);
		}
		catch (FilterException e) {
			err2 = e.message;
			if (source1 != null)
				source2 = singleValueLayer(width, height, err2);
		}
		if (source1 == null && source2 != null)
			source1 = singleValueLayer(width, height, err1);
		if (source1 == null && source2 == null) {

			// Both inputs are single valued: resolve the resulting category
			// through the rules and report it as a categorized error.

			GeometryUtil palette = new GeometryUtil();
			palette.intern(err1);
			GeometryUtil palette2 = new GeometryUtil();
			palette2.intern(err2);
			GeometryUtil outPalette = new GeometryUtil();
			buildTable(palette, palette2, outPalette);
			String err = outPalette.unsignedStringAt(lookup[0]);
			System.out.println("OverlayFilter " + getName() + " quick skipping: " + err1 + " + " + err2 + " -> " + err);
			throw new FilterException(err);
		}
		
		Raster result;
		result = new Raster(width, height, null);
		buildTable(source1.palette, source2.palette, result.palette);
		for (int y = 0 ; y < height ; y ++)
			for (int x = 0 ; x < width ; x ++)
				result.set(x, y, lookup[
					(source1.get(x, y) & 255) + ((source2.get(x, y) & 255) * 256)]);
		return result;
	}
	
	private static Raster singleValueLayer(int width, int height, String cat) {
         GeometryUtil p1 = new GeometryUtil();
         p1.intern(cat);
		return new Raster(width, height, p1);
	}
	
	private void buildTable(GeometryUtil look1, GeometryUtil look2, 
			GeometryUtil result) {
		// Initialize the table to correctly align categories from layer 1
		for (int i = 0 ; i < look1.size() ; i ++) {
			result.intern(look1.stringAt(i));
			for (int j = 0 ; j < look2.size() ; j ++)
				lookup[i + j * 256] = (byte) i;
		}

		// Process the rules
		for (int i = 0 ; i < rules.length / 3 ; i ++) {
			String c1 = rules[i*3], c2 = rules[i*3+1];
			byte out = (byte) result.intern(rules[i*3+2]);
			if (c1 == null && c2 == null)
				Arrays.fill(lookup, out);
			else if (c1 == null) {
				int index = look2.indexOf(c2);
				if (index != Integer.MAX_VALUE)
					Arrays.fill(lookup, index * 256, index * 256 + 256, out);
			}
			else if (c2 == null) {
				int index = look1.indexOf(c1);
				if (index != Integer.MAX_VALUE)
					for (int j = 0 ; j < 256 ; j ++)
						lookup[index + j * 256] = out;
			}
			else {
				int index1 = look1.indexOf(c1), index2 = look2.indexOf(c2);
				if (index1 != Integer.MAX_VALUE && index2 != Integer.MAX_VALUE)
					lookup[index1 + index2 * 256] = out;
			}
		}
	}
}
