/*
 * Sends every polygon of the dataset rows that match the requested bounds to a feature sink,
 * tagged with that row's category string. process turns the bounds into an envelope, asks the
 * dataset for matching row indices, and then reads the category and multipolygon for each row.
 * addRingCoordinates turns each ring into parallel x and y arrays. A dataset error stops the pass
 * and is only logged.
 */
package com.mivalor.geoanalytics.areaprocessing;

import com.mivalor.areafiltering.Bounds;
import com.mivalor.areafiltering.FeatureSink;
import com.mivalor.areafiltering.Handler;
import com.mivalor.geoanalytics.datasource.Dataset;
import com.mivalor.geoanalytics.datasource.DatasetException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.geom.LineString;
import org.locationtech.jts.geom.MultiPolygon;
import org.locationtech.jts.geom.Polygon;

public final class DataSetReader extends Handler
{
	private static final Logger logger =
		Logger.getLogger("com.mivalor.geoanalytics.areaprocessing.DataSetReader");

	private final Dataset dataSet;
	private final String categoryField;

	public DataSetReader(final Dataset dataSet, final String categoryField)
	{
		this.dataSet = dataSet;
		this.categoryField = categoryField;
	}

	@Override
	public final void process(final Bounds bounds, final FeatureSink featureSink)
	{
		try
		{
			final Envelope envelope =
				new Envelope(new Coordinate(bounds.minX, bounds.minY),
					new Coordinate(bounds.maxX(), bounds.maxY()));

			// Each returned Integer indexes both the category column and the polygon column, so
			// those columns must be row-aligned.
			final List indices = this.dataSet.query(envelope);

			final String[] categories = this.dataSet.getColumnAsStrings(this.categoryField);

			final MultiPolygon[] mp =
				this.dataSet.getPolygonColumn(this.dataSet.getGeometryIndex());
			for (final Iterator iterator = indices.iterator(); iterator.hasNext();)
			{
				final Integer index = (Integer)iterator.next();

				final MultiPolygon multipolygon = mp[index.intValue()];
				for (int i = 0; i < multipolygon.getNumGeometries(); ++i)
				{
					final Polygon polygon = (Polygon)multipolygon.getGeometryN(i);

					final LineString ring = polygon.getExteriorRing();

					// For one polygon, x and y each hold one array per ring: the exterior ring
					// first, then the holes in order.
					final ArrayList x = new ArrayList();
					final ArrayList y = new ArrayList();

					addRingCoordinates(ring, x, y);

					for (int j = 0; j < polygon.getNumInteriorRing(); ++j)
					{
						addRingCoordinates(polygon.getInteriorRingN(j), x, y);
					}
					// There is one sink call per polygon part, so a row whose multipolygon has
					// three parts produces three calls with the same category.
					featureSink.drawPolygons(x, y, categories[index.intValue()]);
				}
			}
		}
		catch (DatasetException dse)
		{
			// Features already sent to the sink before the failure stay sent.
			logger.error(dse);
		}
	}

	private static void addRingCoordinates(final LineString ring, final ArrayList x,
		final ArrayList y)
	{
		// JTS rings are closed, so the last coordinate repeats the first, and a square gives
		// arrays of length five.
		final Coordinate[] coordinates = ring.getCoordinates();
		final double[] px = new double[coordinates.length];
		final double[] py = new double[coordinates.length];
		for (int k = 0; k < px.length; ++k)
		{
			px[k] = coordinates[k].x;
			py[k] = coordinates[k].y;
		}
		x.add(px);
		y.add(py);
	}
}
