/*
 * Turns a keyed dataset of polygons into smoothed areas by rasterizing, filtering and vectorizing
 * it. processArea checks that the bounds look like degrees, derives a grid resolution from the
 * extent, the key count and the small end of the feature sizes, and runs a raster pipeline over
 * the whole envelope whose AreaCleaner collects the vectorized areas. mergeByKey then dissolves
 * the parts per key, and restoreSimplifiedAreas adds a small triangle for each key whose area
 * vanished, bringing the row count back up.
 */
package com.mivalor.geoanalytics.areaprocessing;

import com.mivalor.areafiltering.Handler;
import com.mivalor.areafiltering.Node;
import com.mivalor.areafiltering.RasterSource;
import com.mivalor.areafiltering.TileCleaner;
import com.mivalor.areafiltering.TileProcessor;
import com.mivalor.areafiltering.Vectorizer;
import com.mivalor.geoanalytics.data.ServiceException;
import com.mivalor.geoanalytics.datasource.ColumnType;
import com.mivalor.geoanalytics.datasource.Dataset;
import com.mivalor.geoanalytics.operations.DissolveOperation;
import com.mivalor.xml.XmlNode;
import app.config.xml.FilterPipeline;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.ArrayUtils;
import org.apache.log4j.Logger;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.MultiPolygon;
import org.locationtech.jts.geom.Point;
import org.locationtech.jts.geom.Polygon;

public final class AreaProcessor
{
	private static final Logger logger =
		Logger.getLogger("com.mivalor.geoanalytics.areaprocessing.AreaProcessor");

	public static Dataset processArea(final Dataset dataSet, final String keyField, final double resolutionFactor,
		final String name, final String geometryColumn)
		throws ServiceException
	{
		try
		{
			// Bounds get slack beyond ±180 by ±90; anything outside ±400 by ±100 is rejected, and
			// the exception is caught below and rewrapped with code 570.
			final Envelope bounds = dataSet.getEnvelope();
			if ((bounds.getMinX() < -400.0D) || (bounds.getMaxX() > 400.0D) ||
				(bounds.getMinY() < -100.0D) || (bounds.getMaxY() > 100.0D))
			{
				throw new ServiceException("Invalid coordinates in dataset. Probably not WGS84! Bounds=" +
					bounds);
			}

			int categoryCount;
			// When the key is the index column each row counts as one category; otherwise distinct
			// key values are counted, so keys A, A, B give 2.
			if (keyField.equals(dataSet.getIndexColumnName()))
			{
				categoryCount = dataSet.getRowCount();
			}
			else
			{
				final Set categories = new HashSet();
				Collections.addAll(categories, dataSet.getColumnAsStrings(keyField));
				categoryCount = categories.size();
			}

			// With no categories an empty two-column dataset comes back at once, its geometry
			// column named name plus "_Geometry".
			if (categoryCount == 0)
			{
				return new Dataset(name, new String[] { dataSet.getIndexColumnName(), name + "_Geometry" },
					new ColumnType[] { ColumnType.STRING, ColumnType.POLYGON },
					dataSet.getIndexColumnName(), new Object[] { ArrayUtils.EMPTY_STRING_ARRAY,
						new MultiPolygon[0] });
			}

			final double centralLatitude = bounds.centre().y;
			final double cosLat = Math.cos((centralLatitude * Math.PI) / 180.0D);
			// Width is scaled by the cosine of the central latitude to be comparable with height,
			// and the smaller side sets the scale.
			final double coveredArea = Math.min(bounds.getHeight(), bounds.getWidth() * cosLat);
			final double optimalResolutionForFeatures = coveredArea / Math.sqrt(categoryCount) / 100.0D;

			// Several rows sharing a key push this ratio below 1; with the index column as key it
			// is 1.
			final double areasPerFeature = categoryCount / (1.0D * dataSet.getRowCount());
			final Geometry[] geometryCollection = dataSet.getGeometries();
			final double centralLat = (bounds.getMinY() + bounds.getMaxY()) / 2.0D;
			final double sizeOfAreas = lowerPercentileSize(geometryCollection, centralLat);
			final double distortionFactor = areasPerFeature * sizeOfAreas / 20.0D;
			// Example: bounds 10 wide and 5 high at latitude 60 (cos 0.5) give coveredArea 5; 100
			// categories give 5 / 10 / 100 = 0.005. With 400 rows the ratio is 0.25, and a size of
			// 0.08 gives 0.25 × 0.08 / 20 = 0.001, so resolutionFactor 1 yields (0.005 + 0.001) /
			// 2 = 0.003.
			final double resolution = resolutionFactor * (optimalResolutionForFeatures + distortionFactor) / 2.0D;

			logger.trace("Resolution calculated to " + resolution);

			final FilterPipeline pipeline = new FilterPipeline();
			// The raster source reads the dataset through DataSetReader, with "__empty" as the
			// background category; the kernel filter is built on top of it.
			pipeline.setPrevious(new RasterSource("GAInput", "__empty", true,
				new Handler[] { new DataSetReader(dataSet, keyField) }));

			// The smoothing kernel gives the "__empty" background a weight of 0.4.
			final XmlNode filter = new XmlNode("KernelFilter");
			filter.putAttribute("name", "smooth");
			filter.putAttribute("type", "circular/0.8/1/6");
			final XmlNode weight = new XmlNode("weight");
			weight.putAttribute("category", "__empty");
			weight.putAttribute("value", "0.4");
			filter.addChild(weight);
			pipeline.createFilter(filter);

			final Node kernel = pipeline.getLastFilter();
			final AreaCleaner areaCleaner = new AreaCleaner(name, keyField, "__empty");
			// The vectorizer runs at 95% of the tile resolution and passes each tile to
			// areaCleaner, which gathers the output dataset.
			final Vectorizer vectorizer =
				new Vectorizer("GAVectorizer", kernel, resolution * 0.95D,
					new TileCleaner[] { areaCleaner });
			pipeline.setPrevious(vectorizer);

			final Envelope tileBounds = bounds;
			final int tileSize = 2000;
			// Tiles span the full input envelope at the computed resolution, with tile size 2000
			// and latitude compensation on.
			boolean useLocalProjection = true;

			final XmlNode tileProcessorNode = new XmlNode("TileProcessor");
			tileProcessorNode.putAttribute("name", "GATileProcesor");
			tileProcessorNode.putAttribute("xmin", "" + tileBounds.getMinX());
			tileProcessorNode.putAttribute("ymin", "" + tileBounds.getMinY());
			tileProcessorNode.putAttribute("xmax", "" + tileBounds.getMaxX());
			tileProcessorNode.putAttribute("ymax", "" + tileBounds.getMaxY());
			tileProcessorNode.putAttribute("resolution", "" + resolution);
			tileProcessorNode.putAttribute("tileSize", "" + tileSize);
			tileProcessorNode.putAttribute("latitudeResolutionCompensation", "" + useLocalProjection);

			pipeline.addTileProcessor(new TileProcessor(tileProcessorNode));
			((TileProcessor)pipeline.getTileProcessors().get(0)).processAll();

			// The cleaner's dataset is read only after processAll has run the pipeline.
			Dataset result = areaCleaner.getDataset();
			result = mergeByKey(result, name, geometryColumn);
			// Areas that vanished in the smoothing get a small placeholder shape
			if (result.getRowCount() < categoryCount)
			{
				// Fewer merged rows than categories means some keys produced no area at this
				// resolution.
				result = restoreSimplifiedAreas(result, dataSet, keyField, resolution);
			}
			return result;
		}
		catch (Exception ex)
		{
			// Every failure, including the bounds check above, becomes a ServiceException with
			// code 570 whose message starts with "Area processing failed."
			throw new ServiceException("Area processing failed. " + ex.getMessage(), 570);
		}
	}

	private static Dataset restoreSimplifiedAreas(Dataset result, Dataset dataSet, String keyField,
		double resolution)
	{
		// Maps each original key to its geometry, a duplicated key keeping its last one; removing
		// surviving keys leaves only the dropped ones.
		final Map geometriesDropped = new HashMap();
		String[] allIds = dataSet.getColumnAsStrings(keyField);
		final MultiPolygon[] allGeometries =
			dataSet.getPolygonColumn(dataSet.getGeometryIndex());
		for (int i = 0; i < allIds.length; ++i)
		{
			geometriesDropped.put(allIds[i], allGeometries[i]);
		}

		String[] idsSurvived = result.getColumnAsStrings(keyField);
		for (int i = 0; i < idsSurvived.length; ++i)
		{
			geometriesDropped.remove(idsSurvived[i]);
		}

		final MultiPolygon[] survivedGeometries =
			result.getPolygonColumn(result.getGeometryIndex());
		// Survivors keep their order and placeholders follow; placeholder order comes from HashMap
		// iteration and is not fixed.
		String[] ids = new String[idsSurvived.length + geometriesDropped.size()];
		final MultiPolygon[] geometriesSurvived =
			new MultiPolygon[idsSurvived.length + geometriesDropped.size()];

		System.arraycopy(idsSurvived, 0, ids, 0, idsSurvived.length);
		System.arraycopy(survivedGeometries, 0, geometriesSurvived, 0,
			survivedGeometries.length);

		int pos = idsSurvived.length;
		for (final Iterator iterator = geometriesDropped.keySet().iterator(); iterator.hasNext();)
		{
			final String id = (String)iterator.next();
			ids[pos] = id;
			// Triangle size scales with the grid resolution.
			geometriesSurvived[pos] =
				createMinimalArea((Geometry)geometriesDropped.get(id), resolution);
			++pos;
		}
		logger.debug("Adding " + geometriesDropped.size() +
			" minimal areas that was removed by simplification.");

		// Keeps the result's name, columns and index and replaces only the two arrays; the dataset
		// from mergeByKey has exactly these two columns.
		result =
			new Dataset(result.getName(), result.getColumnNames(), result.getColumnTypes(),
				result.getIndexColumnName(), new Object[] { ids, geometriesSurvived });
		return result;
	}

	// A small triangle around the centroid of the largest part
	private static MultiPolygon createMinimalArea(Geometry g, double d)
	{
		// Starting at -1 lets even a zero-area part be chosen, so largestPart is set whenever g
		// has at least one part.
		double maxArea = -1.0;
		Geometry largestPart = null;
		for (int i = 0; i < g.getNumGeometries(); ++i)
		{
			final Geometry p = g.getGeometryN(i);
			final double area = Math.abs(p.getArea());
			if (area > maxArea)
			{
				maxArea = area;
				largestPart = p;
			}
		}

		final Point centre = largestPart.getCentroid();
		final Coordinate c = centre.getCoordinate();
		// Example: centroid (10, 50) and d 0.01 give corners (9.99, 49.995), (10.01, 49.995) and
		// (10, 50.005); repeating p1 closes the ring, as JTS polygons require.
		final Coordinate p1 = new Coordinate(c.x - d, c.y - (d / 2.0D));
		final Coordinate p2 = new Coordinate(c.x + d, c.y - (d / 2.0D));
		final Coordinate p3 = new Coordinate(c.x, c.y + (d / 2.0D));
		final Coordinate p4 = p1;

		final Polygon p =
			centre.getFactory().createPolygon(new Coordinate[] { p1, p2, p3, p4 });

		final MultiPolygon multiPoly = centre.getFactory().createMultiPolygon(new Polygon[] { p });
		return multiPoly;
	}

	private static Dataset mergeByKey(Dataset dataSet, String name, String geometryField)
	{
		final MultiPolygon[] geometries =
			dataSet.getPolygonColumn(dataSet.getGeometryIndex());

		final String[] keyValues = dataSet.getIndexValues();

		// LinkedHashMap keeps keys in first-seen order, so the output follows the first appearance
		// of each key; each key collects the polygon parts of all its rows.
		final LinkedHashMap map = new LinkedHashMap();

		for (int i = 0; i < geometries.length; ++i)
		{
			final String identifier = keyValues[i];

			List polygons = (List)map.get(identifier);
			if (polygons == null)
			{
				polygons = new ArrayList();
				map.put(identifier, polygons);
			}

			for (int j = 0; j < geometries[i].getNumGeometries(); ++j)
			{
				polygons.add((Polygon)geometries[i].getGeometryN(j));
			}
		}

		final MultiPolygon[] result = new MultiPolygon[map.size()];
		final String[] ids = new String[map.size()];

		// dissolveGroups fills result and ids, both sized to the number of distinct keys.
		DissolveOperation.dissolveGroups(map, result, ids, new GeometryFactory());

		final Dataset merged = new Dataset(name, new String[] { dataSet.getIndexColumnName(), geometryField },
			new ColumnType[] { ColumnType.STRING, ColumnType.POLYGON }, dataSet.getIndexColumnName(),
			new Object[] { ids, result });

		return merged;
	}

	// Size at the 5th percentile, from the bounding boxes of the largest parts
	private static double lowerPercentileSize(Geometry[] geoms, double referenceLatitude)
	{
		// No geometries give size 0, so the distortion term in processArea drops out.
		if (geoms.length == 0)
		{
			return 0.0D;
		}

		// Longitude width is scaled by the cosine of the reference latitude, as in processArea.
		final double widthAdjustment = Math.cos((referenceLatitude * Math.PI) / 180.0D);

		final double[] sizes = new double[geoms.length];
		int index = 0;
		for (final Geometry geometry : geoms)
		{
			double maxSize = 0.0D;

			// Size is the mean of adjusted width and height of a bounding box; a multipolygon
			// takes the largest of its parts.
			if (geometry instanceof MultiPolygon)
			{
				final MultiPolygon multiPolygon = (MultiPolygon)geometry;
				for (int i = 0; i < multiPolygon.getNumGeometries(); ++i)
				{
					final Polygon polygon = (Polygon)multiPolygon.getGeometryN(i);
					final Envelope envelope = polygon.getEnvelopeInternal();
					final double height = envelope.getHeight();
					final double width = envelope.getWidth();
					final double adjustedWidth = width * widthAdjustment;

					final double size = (adjustedWidth + height) / 2.0D;
					maxSize = Math.max(maxSize, size);
				}
			}
			else
			{
				final Envelope envelope = geometry.getEnvelopeInternal();
				final double height = envelope.getHeight();
				final double width = envelope.getWidth();
				final double adjustedWidth = width * widthAdjustment;

				maxSize = (adjustedWidth + height) / 2.0D;
			}

			sizes[(index++)] = maxSize;
		}

		// Index length / 20 picks the 5th percentile: 45 sizes give index 2, the third smallest,
		// and fewer than 20 give index 0, the smallest.
		Arrays.sort(sizes);

		return sizes[(sizes.length / 20)];
	}
}
