package com.mivalor.geoanalytics.datasource;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import com.mivalor.geoanalytics.data.ServiceException;
import com.mivalor.geoanalytics.shapefile.ShapefileException;
import com.mivalor.geoanalytics.shapefile.ShapefileReader;
import com.mivalor.geoanalytics.shapefile.dbf.DbfField;
import com.mivalor.geoanalytics.shapefile.dbf.DbfReader;
import org.apache.commons.io.IOUtils;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.MultiLineString;
import org.locationtech.jts.geom.MultiPolygon;
import org.locationtech.jts.geom.Point;

public final class ShapefileZipDataSource extends BaseDatasetReader {
	/** Url to the shapefile. */
	private final String url;

	/** The name to apply to the dataset. */
	private final String datasetName;

	/** The key field. */
	private final String keyField;

	/** The name to use when storing geometry. */
	private final String geometryField;

	/**
	 * The character encoding used for the zip entry names and for reading
	 * the .dbf and .prj contents.
	 */
	private final String encoding;

	/** Where to store the geometries read. */
	private final TableBuilder store;


	/**
	 * Supports loading a shapefile from a zip file at a URL.
	 * The zip file must contain one .shp file and may contain one .dbf file.
	 * @param params The params to be interpreted
	 */
	public ShapefileZipDataSource(final Map<String, Object> params) {
		super(params);
		// keyField has no default here and stays null when params lack it.
		this.keyField = (String) params.get("keyField");
		this.store = new TableBuilder(keyField);

		url = requireParam("url", params, "GeoJSON dataset");

		datasetName = (String) params.get("_datasetName");
		geometryField = "Geometry";
		// One encoding serves the zip entry names, the .dbf values and the .prj text.
		encoding = getParamOrDefault("encoding", params, "UTF-8");
	}

	/**
	 * @return true for the type shape, or for the type auto and a url ending in .zip
	 */
	public static boolean isShapeFileZip(final Map params) {
		// An explicit type decides alone, compared case-insensitively. Only auto falls back to the
		// url suffix, and a missing url gives false.
		final String format = getParamOrDefault("type", params, "auto");
		if (!format.equalsIgnoreCase("auto")) {
			return format.equalsIgnoreCase("shape");
		}
		return getParamOrDefault("url", params, "").toLowerCase().endsWith(".zip");
	}

	/**
	 * Reads the Shapefile  into a Dataset.
	 * @return A new dataset containing geometries and metadata.
	 */
	@Override
	public Dataset create() {
		final URLConnection connection;
		try {
			connection = SourceUtils.openConnection(url);

			boolean shpRead = false;
			boolean dbfRead = false;
			try (InputStream is = connection.getInputStream()) {
				// An unknown encoding name throws an IllegalArgumentException here, which the
				// catch below wraps in a ServiceException.
				final Charset charset = Charset.forName(encoding);
				final ZipInputStream zis = new ZipInputStream(is, charset);
				// Entries are handled in archive order. Each reader reads from the zip stream,
				// which yields only the current entry's bytes.
				for (ZipEntry entry = zis.getNextEntry(); entry != null; entry = zis.getNextEntry()) {
					final String fileName = entry.getName().toLowerCase();
					if (fileName.endsWith(".shp")) {
						// A second .shp or .dbf aborts the whole load, so two layers never end up
						// in one store.
						if (shpRead) {
							throw new DatasetException("The zip archive contains two .shp files. Only expecting one.");
						}
						shpRead = true;
						readShapefile(zis);
					}

					if (fileName.endsWith(".dbf")) {
						if (dbfRead) {
							throw new DatasetException("The zip archive contains two .dbf files. Only expecting one.");
						}
						dbfRead = true;
						readDbf(zis);
					}

					// The .prj text replaces crs only when crs is auto; with several .prj files
					// the last one wins.
					if (isAutoCrs() && fileName.endsWith(".prj")) {
						crs = IOUtils.toString(zis, encoding);
					}

					// Discards any bytes of the entry that a reader left unread.
					zis.closeEntry();
				}
			}
			// A .dbf or .prj alone is not enough; only the .shp is required.
			if (!shpRead) {
				throw new DatasetException("The zip archive did not contain any .shp file.");
			}

			final Dataset dataset = store.buildSnapshot(datasetName);
			dataset.setMetadata(params);

			return dataset;
		} catch (final IOException e) {
			throw new DatasetException("Failed to load " + url + ". " + e.getMessage());
		} catch (IllegalArgumentException e) {
			// An entry name that does not decode with the chosen charset surfaces as an
			// IllegalArgumentException whose message starts with MALFORMED.
			if(e.getMessage().startsWith("MALFORMED"))
				throw new DatasetException("The file does not seem to be encoded with " + encoding + ".");
			else
				throw new ServiceException(e);
		}
	}

	private void readShapefile(final InputStream inputStream) throws DatasetException {
		final ShapefileReader reader;
		try {
			reader = new ShapefileReader(inputStream);
			Geometry shape;
			while ((shape = reader.readNext()) != null) {
				// Only points, multi-lines and multi-polygons are stored; any other geometry is
				// skipped without an error.
				if (shape instanceof Point) {
					store.addPoint(geometryField, (Point) shape);
				} else if (shape instanceof MultiLineString) {
					store.addLine(geometryField, (MultiLineString) shape);
				} else if (shape instanceof MultiPolygon) {
					store.addPolygon(geometryField, (MultiPolygon) shape);
				}
			}
		} catch (ShapefileException | IOException e) {
			throw new DatasetException(e);
		}
	}

	private void readDbf(final InputStream inputStream) throws DatasetException {
		try {
			final DataInputStream in = new DataInputStream(inputStream);
			final DbfReader dbf = new DbfReader(in);
			final List<DbfField> fields = dbf.getFields();

			// The record count comes from the dBase header. 0x1A is the dBase end-of-file marker,
			// so meeting it early means the file holds fewer records than the header states.
			for (int i = 0; i < dbf.getRecordCount(); i++) {
				final byte b = dbf.readMarker();
				if (b == 0x1A) {
					throw new DatasetException("Unexpected end of dbf file. On row " + i + " of " + dbf.getRecordCount() + ".");
				}

				// Values are read in field order for every record. Long values are cut to int, so
				// 2147483648 becomes -2147483648.
				for (final DbfField field : fields) {
					final String fieldName = field.name;
					final Object value = field.readValue(in, encoding);
					if (value == null) {
						// an empty value keeps the column's type, defaulting to string
						ColumnType fieldDataType = store.getColumnType(fieldName);
						if (fieldDataType == null)
							fieldDataType = ColumnType.STRING;

						store.addNull(fieldName, fieldDataType);
					} else if (value instanceof Integer) {
						store.addInteger(fieldName, (Integer)value);
					}  else if (value instanceof Double) {
						store.addNumber(fieldName, (Double) value);
					} else if (value instanceof Long) {
						// narrowed to int
						store.addInteger(fieldName, ((Long)value).intValue());
					} else {
						// fallback
						store.addString(fieldName, value.toString());
					}
				}
			}
		} catch (UnsupportedEncodingException e) {
			throw new DatasetException("The character encoding '" + encoding + "' is not supported.");
		} catch (IOException e) {
			throw new DatasetException("Corrupt dBase file, can not read indata.", e);
		}
	}
}
