/*
 * Gathers traced polygons per tile into one shared insertion-ordered map and turns them into a
 * dataset on demand. openTile hands out a writer bound to that tile's list, and each polygon
 * written is built into a JTS polygon and appended to that list at once. cleanTile drops the
 * tile's list. getDataset then flattens the lists in the order tiles were first opened, and within
 * each tile in the order polygons were written.
 */
package com.mivalor.geoanalytics.areaprocessing;

import com.mivalor.areafiltering.TileCleaner;
import com.mivalor.areafiltering.TileWriter;
import com.mivalor.geoanalytics.datasource.ColumnType;
import com.mivalor.geoanalytics.datasource.Dataset;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.LinearRing;
import org.locationtech.jts.geom.MultiPolygon;
import org.locationtech.jts.geom.Polygon;

/**
 * Collects the polygons that the vectorizer traces, by tile, and gives them as a dataset whose key column
 * holds each polygon's category. A tile that is cleaned (to be traced again in parts) loses its polygons.
 */
public final class AreaCleaner extends TileCleaner
{
	private final String name;
	private final String keyField;
	private final String emptyCategory;
	private final GeometryFactory geometryFactory = new GeometryFactory();
	/**
	 * Each entry is a pair of {category String, Polygon}; the LinkedHashMap keeps tiles in the
	 * order they were first opened, which becomes the row order of getDataset.
	 */
	private final Map<String, List<Object[]>> polygonsByTile = new LinkedHashMap<>();

	public AreaCleaner(final String name, final String keyField, final String emptyCategory)
	{
		this.name = name;
		this.keyField = keyField;
		this.emptyCategory = emptyCategory;
	}

	@Override
	public final TileWriter openTile(final String tileId)
	{
		// computeIfAbsent makes a second openTile for the same id append to the existing list
		// rather than replace it.
		final List<Object[]> polygons = polygonsByTile.computeIfAbsent(tileId, id -> new ArrayList<>());
		return new TileWriter()
		{
			// The outer ring first, then the holes
			@Override
			public void writePolygon(final ArrayList xs, final ArrayList ys, final String category, final String tile)
			{
				// equals is called on emptyCategory, so it must not be null; a null category does
				// not match and its polygon is kept.
				if (emptyCategory.equals(category))
				{
					return;
				}
				// xs and ys hold one double[] per ring at the same index and with equal lengths;
				// each ring must be closed (last point equal to the first) for JTS to build a
				// LinearRing.
				final LinearRing[] rings = new LinearRing[xs.size()];
				for (int i = 0; i < rings.length; i++)
				{
					final double[] x = (double[]) xs.get(i);
					final double[] y = (double[]) ys.get(i);
					final Coordinate[] coordinates = new Coordinate[x.length];
					for (int j = 0; j < x.length; j++)
					{
						coordinates[j] = new Coordinate(x[j], y[j]);
					}
					rings[i] = geometryFactory.createLinearRing(coordinates);
				}
				// At least one ring is required. For example, 3 rings give 2 holes, rings[1] and
				// rings[2], with rings[0] as the shell.
				final LinearRing[] holes = new LinearRing[rings.length - 1];
				System.arraycopy(rings, 1, holes, 0, holes.length);
				polygons.add(new Object[] { category, geometryFactory.createPolygon(rings[0], holes) });
			}

			// Nothing to flush, since writePolygon stores each polygon as soon as it is written.
			@Override
			public void finish()
			{
			}
		};
	}

	@Override
	public final void cleanTile(final String tileId)
	{
		// A writer opened earlier keeps a reference to the removed list, so anything it writes
		// afterwards does not reach getDataset unless the tile is opened again.
		polygonsByTile.remove(tileId);
	}

	/** @return the traced polygons: the category in the column keyField, the polygon in "Geometry". */
	public final Dataset getDataset()
	{
		final List<String> categories = new ArrayList<>();
		final List<MultiPolygon> polygons = new ArrayList<>();
		for (List<Object[]> tile : polygonsByTile.values())
		{
			for (Object[] polygon : tile)
			{
				categories.add((String) polygon[0]);
				// Each polygon becomes a one-part MultiPolygon, the form the POLYGON column holds.
				polygons.add(geometryFactory.createMultiPolygon(new Polygon[] { (Polygon) polygon[1] }));
			}
		}
		// Categories and polygons stay aligned by index, one row per stored polygon, with keyField
		// as the key column.
		return new Dataset(name, new String[] { keyField, "Geometry" }, new ColumnType[] { ColumnType.STRING, ColumnType.POLYGON },
			keyField, categories, polygons);
	}
}
