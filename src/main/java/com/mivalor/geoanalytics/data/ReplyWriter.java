/*
 * Writes an OperationResult as a UTF-8 text reply in a fixed order: a one-row metadata table, a
 * table with one descriptive row per dataset, one block per dataset with its rows, and finally the
 * script log. The result's datasets and tables are joined into one index range, datasets first.
 * writeTables and writeRows walk this range in the same order, so description row i and row block
 * i refer to the same dataset. If any step fails, an error record is written to the same stream
 * and a ServiceException is thrown.
 */
package com.mivalor.geoanalytics.data;

import com.mivalor.geoanalytics.datasource.ColumnType;
import com.mivalor.geoanalytics.datasource.Dataset;
import com.mivalor.geoanalytics.datasource.DatasetException;
import com.mivalor.geoanalytics.datasource.TableWriter;
import com.mivalor.geoanalytics.operations.ColumnMode;
import com.mivalor.geoanalytics.operations.OperationResult;

import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;

import org.apache.commons.lang.StringUtils;

public final class ReplyWriter
{
	/**
	 * Parallel to metadataTypes: entry i of each array names and types the same metadata column,
	 * and writeMetadata supplies the values in the same order.
	 */
	private static final String[] metadataNames =
	{
		"Version", "NumDataTables", "Script", "ScriptMode",
	};

	private static final ColumnType[] metadataTypes =
	{
		ColumnType.STRING, ColumnType.INT, ColumnType.STRING, ColumnType.STRING,
	};

	/**
	 * Parallel to tableColumnTypes and to the five value arrays that writeTables builds, in the
	 * same order.
	 */
	private static final String[] tableColumnNames =
	{
		"TableName", "NumRows", "DefaultIncluded", "NumColumnsDefaultIncluded", "Tags",
	};

	private static final ColumnType[] tableColumnTypes =
	{
		ColumnType.STRING, ColumnType.INT, ColumnType.INT, ColumnType.INT, ColumnType.STRING,
	};

	/**
	 * Paired by index with escapedSeparators for replaceEach, so ";" becomes "\;" and ":" becomes
	 * "\:".
	 */
	private static final String[] separators =
	{
		";", ":",
	};

	private static final String[] escapedSeparators =
	{
		"\\;", "\\:",
	};

	/**
	 * Writes a reply from a list of datasets.
	 */
	public final void write(OperationResult result, OutputStream stream, boolean headerOnly, String scriptLog, String footer) throws ServiceException, UnsupportedEncodingException
	{
		// This constructor can throw UnsupportedEncodingException, and it sits outside the try
		// block, so that exception reaches the caller as is rather than as a ServiceException.
		PrintStream printStream = new PrintStream(stream, false, "UTF-8");

		// Only in header-only REPLACE mode is the result cleared, and this happens before any
		// section is written, so every section below sees the cleared result.
		if (headerOnly && result.getMode() == ColumnMode.REPLACE)
		{
			result.clear();
		}

		try
		{
			writeMetadata(result, printStream, footer);
			writeTables(result, printStream, headerOnly, footer);

			writeRows(result, printStream, headerOnly, footer);
			// A null log is written as an empty string, so the final section is present either
			// way.
			TableWriter.writeString(scriptLog == null ? "" : scriptLog, printStream);
		}
		catch (Exception e)
		{
			// Output written before the failure stays in the stream, and the error record follows
			// it.
			TableWriter.writeError(printStream, e.getMessage());
			throw new ServiceException("Unknown error when writing reply. " + e.getMessage(), e);
		}
	}

	private static void writeRows(OperationResult result, PrintStream stream, boolean headerOnly, String footer)
	{
		// Index i below the datasets size selects a dataset, and any higher index selects a table.
		// For example, with 2 datasets and 3 tables, count is 5 and i = 3 selects
		// getTables().get(1).
		int count = result.getDatasets().size() + result.getTables().size();

		for (int i = 0; i < count; i++)
		{
			Dataset dataset = i < result.getDatasets().size() ? result.getDatasets().get(i) : result.getTables().get(i - result.getDatasets().size());

			TableWriter.writeLineBreak(stream);

			// Header-only replies and empty datasets use writeTable; datasets with rows use
			// writeTableVersioned, which also receives the footer.
			if (headerOnly || dataset.getRowCount() == 0)
			{
				TableWriter.writeTable(dataset, stream);
			}
			else
			{
				TableWriter.writeTableVersioned(dataset, stream, footer);
			}
		}
	}

	private void writeTables(OperationResult result, PrintStream stream, boolean headerOnly, String footer) throws DatasetException
	{
		int count = result.getDatasets().size() + result.getTables().size();

		String[] names = new String[count];
		Integer[] rows = new Integer[count];
		Integer[] defaultIncluded = new Integer[count];
		Integer[] defaultColumnsIncluded = new Integer[count];
		String[] tags = new String[count];

		for (int i = 0; i < count; i++)
		{
			Dataset dataset = i < result.getDatasets().size() ? result.getDatasets().get(i) : result.getTables().get(i - result.getDatasets().size());
			names[i] = dataset.getName();
			// In header-only mode the row count column reports 0, whatever the dataset holds.
			rows[i] = headerOnly ? 0 : dataset.getRowCount();
			defaultIncluded[i] = 1;
			defaultColumnsIncluded[i] = dataset.getColumnCount();

			String colName;
			String nameColumn = dataset.getIndexColumnName();
			// The tags are "name:kind;" entries with both separators escaped in names. For
			// example, the index column "a:b" yields "a\:b:primarykey;".
			String tagString = nameColumn == null ? "" : escape(dataset.getIndexColumnName()) + (":primarykey" + ';');

			for (int j = 0; j < dataset.getColumnCount(); j++)
			{
				ColumnType columnType = dataset.getColumnType(j);
				colName = dataset.getColumnName(j);

				// Only POINT, LINE and POLYGON columns add tags, and other column types add
				// nothing. Each geometry column adds its own geo tag, the index column as geoname,
				// and a relates pair in each direction.
				switch (columnType)
				{
					case POINT:
						tagString += escape(colName)+ ':' + "geopoint" + ';';
						tagString += escape(nameColumn) + ':' + "geoname" + ';';
						tagString += buildRelations(colName, nameColumn);
						break;
					case LINE:
						tagString += escape(colName) + ':' + "geoline" + ';';
						tagString += escape(nameColumn) + ':' + "geoname" + ';';
						tagString += buildRelations(colName, nameColumn);
						break;
					case POLYGON:
						tagString += escape(colName) + ':' + "geopolygon" + ';';
						tagString += escape(nameColumn) + ':' + "geoname" + ';';
						tagString += buildRelations(colName, nameColumn);
						break;
				}
			}

			tags[i] = tagString;
		}

		Object[] tableColumnValues = new Object[]
		{
			names, rows, defaultIncluded, defaultColumnsIncluded, tags,
		};

		// Write tags table
		if (count > 0)
		{
			TableWriter.writeLineBreak(stream);
			TableWriter.writeRows(tableColumnNames, tableColumnTypes, tableColumnValues, count, stream, footer);
		}
	}

	private String buildRelations(String field1, String field2)
	{
		// Returns nothing if either name is null. For example, ("geom", "id") gives
		// "geom\:relates_id;"-free output "geom:relates_id;id:relates_geom;" with each name
		// escaped.
		return field1 == null || field2 == null ?
				"" :
				(escape(field1) + ":relates_" + escape(field2) + ';') + (escape(field2) + ":relates_" + escape(field1) + ';');
	}


	private static String escape(String value)
	{
		// StringUtils.replaceEach returns null for null input.
		return StringUtils.replaceEach(value, separators, escapedSeparators);
	}

	private static void writeMetadata(OperationResult result, PrintStream stream, String footer)
	{
		// Column names are concatenated with no delimiter, so ["a", "b"] becomes "ab". This string
		// is the third metadata value, written under the "Script" name.
		String listOfColumns = "";

		for (String s : result.getColumns())
		{
			listOfColumns += s;
		}
		String mode = result.getMode().name();

		// Each metadata column is a one-element array, matching the row count of 1 passed to
		// writeRows. The table count uses the same datasets-plus-tables sum as the other sections.
		Object[] rows = new Object[]
		{
			new String[]
			{ "1.3" },
			new Integer[]
			{ result.getDatasets().size() + result.getTables().size() },
			new String[]
			{ listOfColumns }, new String[]
			{ mode },
		};

		TableWriter.writeRows(metadataNames, metadataTypes, rows, 1, stream, footer);
	}
}
