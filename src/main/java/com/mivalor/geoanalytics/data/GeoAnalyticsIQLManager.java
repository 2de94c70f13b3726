/*
 * Answers text queries. The request is parsed into DATASOURCE clauses, one operation name with its
 * parameters, and one or more SELECT clauses. The operation is checked with the authorizer, every
 * data source is loaded through the catalog, and then an operation object is built and run once
 * per SELECT. Each result's tables are cut down to the selected columns and merged into a single
 * reply, which ReplyWriter writes out. The header-only flag follows the same path: it is passed to
 * the catalog and makes each operation run executeEmpty. The same registry object backs the
 * catalog, the operations and the registerService methods.
 */
package com.mivalor.geoanalytics.data;

import com.mivalor.geoanalytics.datasource.Dataset;
import com.mivalor.geoanalytics.datasource.DatasetCatalog;
import com.mivalor.geoanalytics.datasource.Selection;
import com.mivalor.geoanalytics.location.AnalyticsLookup;
import com.mivalor.geoanalytics.location.BatchLookup;
import com.mivalor.geoanalytics.location.LookupResult;
import com.mivalor.geoanalytics.location2.GeoNameLookup;
import com.mivalor.geoanalytics.operations.AddressPointLookupOperation;
import com.mivalor.geoanalytics.operations.BinningOperation;
import com.mivalor.geoanalytics.operations.Closer;
import com.mivalor.geoanalytics.operations.ClosestOperation;
import com.mivalor.geoanalytics.operations.ClusterOperation;
import com.mivalor.geoanalytics.operations.ColumnMergeOperation;
import com.mivalor.geoanalytics.operations.DissolveOperation;
import com.mivalor.geoanalytics.operations.IntersectsMostOperation;
import com.mivalor.geoanalytics.operations.IntersectsOperation;
import com.mivalor.geoanalytics.operations.IpLookupOperation;
import com.mivalor.geoanalytics.operations.LoadOperation;
import com.mivalor.geoanalytics.operations.NamedAreaLookupOperation;
import com.mivalor.geoanalytics.operations.NamedPointLookupOperation;
import com.mivalor.geoanalytics.operations.Operation;
import com.mivalor.geoanalytics.operations.OperationResult;
import com.mivalor.geoanalytics.operations.PointToAddressLookupOperation;
import com.mivalor.geoanalytics.operations.ProjectOperation;
import com.mivalor.geoanalytics.operations.QueryContext;
import com.mivalor.geoanalytics.operations.QueryException;
import com.mivalor.geoanalytics.operations.RoutesOperation;
import com.mivalor.geoanalytics.operations.SimplifyOperation;
import com.mivalor.geoanalytics.operations.SpatialIndexOperation;
import com.mivalor.geoanalytics.operations.TravelAreasOperation;
import com.mivalor.geoanalytics.operations.WithinOperation;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

/**
 * Runs the queries of the local server: parses the request text, loads its data sources, runs the
 * operation once for each SELECT and writes the result tables.
 */
public final class GeoAnalyticsIQLManager
{
	private static final Logger logger = Logger.getLogger("com.mivalor.geoanalytics.data.GeoAnalyticsIQLManager");

	private final Authorizer authorizer;
	/**
	 * The registry is shared by the catalog, by the operations that need services, and by the
	 * registerService overloads.
	 */
	private final ServiceRegistry registry;
	private final DatasetCatalog catalog;

	/**
	 * @param resolver   resolves the service codes of a new registry; null for the default
	 * @param authorizer decides which operations and data source types may be used
	 * @param registry   the services to use; null for a new, empty registry
	 */
	public GeoAnalyticsIQLManager(NamespaceResolverBase resolver, Authorizer authorizer, ServiceRegistry registry)
	{
		this.authorizer = authorizer;
		// The resolver only matters here, when no registry is given.
		this.registry = registry == null ? new ServiceRegistry(resolver) : registry;
		// The catalog loads every DATASOURCE of a query, using the same authorizer and this
		// registry.
		this.catalog = new DatasetCatalog(authorizer, this.registry, -1);
	}

	/**
	 * Each overload routes by the service's Java type: GeoNameLookup goes to geometry, BatchLookup
	 * to IP lookup, LookupResult to route and AnalyticsLookup to geocode services. The boolean is
	 * whatever the registry returns.
	 */
	public final boolean registerService(GeoNameLookup service)
	{
		return registry.registerGeometryService(service);
	}

	public final boolean registerService(BatchLookup service)
	{
		return registry.registerIpLookupService(service);
	}

	public final boolean registerService(LookupResult service)
	{
		return registry.registerRouteService(service);
	}

	public final boolean registerService(AnalyticsLookup service)
	{
		return registry.registerGeocodeService(service);
	}

	/** Answers the query with its tables' columns and no rows. */
	public final void processInlineQuery(InputStream request, OutputStream out, RequestContext context) throws IOException
	{
		process(request, out, context, true);
	}

	/** Answers the query with its tables. */
	public final void processQuery(InputStream request, OutputStream out, RequestContext context) throws IOException
	{
		process(request, out, context, false);
	}

	public final String getCapabilities(RequestContext context)
	{
		// Lists ten of the operations that createOperation can build. closest is described by
		// routeDefinition only when the registry has a route service named default; otherwise it
		// is described by birdDefinition.
		final String[][] operations =
		{
			{ "intersects", IntersectsOperation.definition },
			{ "intersectsmost", IntersectsMostOperation.definition },
			{ "namedarealookup", NamedAreaLookupOperation.definition },
			{ "namedpointlookup", NamedPointLookupOperation.definition },
			{ "closest", registry.getRouteService("default") == null ? ClosestOperation.birdDefinition : ClosestOperation.routeDefinition },
			{ "routes", RoutesOperation.definition },
			{ "simplify", SimplifyOperation.definition },
			{ "travelareas", TravelAreasOperation.descriptor },
			{ "addresspointlookup", AddressPointLookupOperation.DESCRIPTOR },
			{ "pointtoaddresslookup", PointToAddressLookupOperation.DESCRIPTOR },
		};
		final List<String> allowed = new ArrayList<>();
		for (String[] operation : operations)
		{
			// Passes false for error, unlike process, and keeps a description only when the check
			// returns true.
			if (authorizer.isAllowed(operation[0], false))
			{
				allowed.add(operation[1]);
			}
		}
		// Builds the JSON by string joining, so each definition must already be a JSON value. For
		// example, two allowed operations give {"operations":[d1,d2],"datasources":...}, with the
		// types described by the catalog.
		return "{\"operations\":[" + String.join(",", allowed) + "],\"datasources\":" + catalog.describeTypes(context, 0) + "}";
	}

	private void process(InputStream in, OutputStream out, RequestContext context, boolean headerOnly) throws IOException
	{
		// Reads the whole request as UTF-8. The Query constructor throws QueryException on any
		// syntax error, before anything is loaded.
		final Query query = new Query(IOUtils.toString(in, StandardCharsets.UTF_8));
		// Runs the operation check with error set to true before any data source is loaded. The
		// returned boolean is not looked at.
		authorizer.isAllowed(query.operation, true);

		// Collects the messages from loading the data sources; they are written out with the
		// reply.
		final StringBuilder messages = new StringBuilder();
		final Map<String, Dataset> datasets = new HashMap<>();
		for (Map params : query.sources)
		{
			// Sources are keyed by their name, so a second DATASOURCE with the same name replaces
			// the first in the map.
			datasets.put((String) params.get("_datasetName"), catalog.loadDataset(params, context, messages, headerOnly));
		}

		final OperationResult reply = new OperationResult();
		// Each SELECT gets its own QueryContext holding its selection and its 1-based index. From
		// the second SELECT on, the context also carries its FROM name as the table to keep; the
		// first SELECT's FROM is the operation itself, so it keeps every table.
		for (int i = 0; i < query.selections.size(); i++)
		{
			final String requestTable = i == 0 ? null : query.tables.get(i);
			final QueryContext queryContext = new QueryContext(query.parameters, datasets, query.selections.get(i), i + 1, requestTable);
			// A new operation is built for each SELECT. An unknown name throws here, at the first
			// SELECT, after all data sources are loaded.
			final Operation operation = createOperation(query.operation, queryContext, context);
			final OperationResult result = headerOnly ? operation.executeEmpty() : operation.execute();
			// A null result contributes nothing, not even columns.
			if (result == null)
			{
				continue;
			}
			// Columns of every result collect in the one reply, each tagged with that result's
			// mode.
			for (String script : result.getColumns())
			{
				reply.addColumn(script, result.getMode());
			}
			for (Dataset dataset : select(result, query.selections.get(i)))
			{
				// From the second SELECT on, only tables whose name equals the FROM name, ignoring
				// case, are kept. For example, SELECT a FROM Roads keeps a table named roads and
				// drops the others.
				if (requestTable == null || requestTable.equalsIgnoreCase(dataset.getName()))
				{
					reply.addDataset(dataset);
				}
			}
		}
		logger.debug("Answering " + query.operation + " with " + reply.getDatasets().size() + " tables.");
		// The load messages go out with the reply, and ';' is passed to the writer as it stands.
		new ReplyWriter().write(reply, out, headerOnly, messages.toString(), ";");
	}

	// Keeps the selected columns of each table and gives them their aliases
	private static List<Dataset> select(OperationResult result, Selection selection)
	{
		// Projects both kinds of result tables, those from getDatasets and then those from
		// getTables, with the same selection. The projected tables are then merged by that
		// selection into the final list.
		final List<Dataset> tables = new ArrayList<>();
		for (Dataset dataset : result.getDatasets())
		{
			tables.addAll(new ProjectOperation(dataset, selection).execute().getDatasets());
		}
		for (Dataset dataset : result.getTables())
		{
			tables.addAll(new ProjectOperation(dataset, selection).execute().getDatasets());
		}
		return new ColumnMergeOperation(tables, selection).execute().getDatasets();
	}

	private Operation createOperation(String name, QueryContext queryContext, RequestContext context)
	{
		// Names match case-insensitively, so 'Intersects' and 'INTERSECTS' both build
		// IntersectsOperation. The service-based operations also receive the registry, and
		// closest, routes and travelareas receive the request context and the authorizer as well.
		switch (name.toLowerCase())
		{
			case "binning":
				return new BinningOperation(queryContext);
			case "closer":
				return new Closer(queryContext);
			case "closest":
				return new ClosestOperation(queryContext, registry, context, authorizer, -1);
			case "cluster":
				return new ClusterOperation(queryContext);
			case "dissolve":
				return new DissolveOperation(queryContext);
			case "intersects":
				return new IntersectsOperation(queryContext);
			case "intersectsmost":
				return new IntersectsMostOperation(queryContext);
			case "iplookup":
				return new IpLookupOperation(queryContext, registry);
			case "load":
				return new LoadOperation(queryContext);
			case "namedpointlookup":
				return new NamedPointLookupOperation(queryContext, registry);
			case "namedarealookup":
				return new NamedAreaLookupOperation(queryContext, registry);
			case "routes":
				return new RoutesOperation(queryContext, context, registry, authorizer, -1);
			case "simplify":
				return new SimplifyOperation(queryContext);
			case "spatialindex":
				return new SpatialIndexOperation(queryContext);
			case "travelareas":
				return new TravelAreasOperation(queryContext, context, registry, authorizer, -1);
			case "within":
				return new WithinOperation(queryContext);
			default:
				throw new QueryException("Unknown operation " + name + ".");
		}
	}

	/**
	 * A parsed request: SELECTs, the operation with its parameters, and the data sources.
	 */
	private static final class Query
	{
		private final String text;
		/**
		 * A cursor into text shared by every parsing method; each helper moves it past what it
		 * consumed.
		 */
		private int pos = 0;
		/**
		 * selections and tables grow in step, one entry per SELECT, so index i of one matches
		 * index i of the other.
		 */
		final List<Selection> selections = new ArrayList<>();
		final List<String> tables = new ArrayList<>();
		final List<Map> sources = new ArrayList<>();
		/**
		 * Set by the first SELECT only; later SELECTs name a table in FROM and take no parameter
		 * list.
		 */
		String operation;
		Map<String, String> parameters;

		Query(String text)
		{
			this.text = text;
			// Reads keyword by keyword until only whitespace is left. SELECT and DATASOURCE
			// clauses may come in any order and number.
			while (skipSpace() < text.length())
			{
				final String keyword = name();
				if ("SELECT".equalsIgnoreCase(keyword))
				{
					parseSelect();
				}
				else if ("DATASOURCE".equalsIgnoreCase(keyword))
				{
					parseDataSource();
				}
				else
				{
					// name() returns an empty string where no name starts, so stray punctuation
					// reaches this error with an empty keyword.
					throw new QueryException("Expected SELECT or DATASOURCE at position " + pos + " of the query, found '" + keyword + "'.");
				}
			}
			// Without any SELECT there is no operation, so a query made only of DATASOURCE clauses
			// is rejected.
			if (operation == null)
			{
				throw new QueryException("The query has no SELECT ... FROM <operation>(...).");
			}
		}

		private void parseSelect()
		{
			final Selection selection = new Selection();
			// '*' adds no columns to the Selection.
			if (accept('*'))
			{
				skipSpace();
			}
			else
			{
				do
				{
					final String column = name();
					// Peeks for AS. If the next word is something else, the cursor goes back to
					// mark so that word is read again as FROM or as the next column. For example,
					// 'a AS b, c FROM' adds (a,b) and then (c,null).
					final int mark = pos;
					final String alias = name();
					if ("AS".equalsIgnoreCase(alias))
					{
						selection.addColumn(column, name());
					}
					else
					{
						pos = mark;
						selection.addColumn(column, null);
					}
				}
				while (accept(','));
			}
			if (!"FROM".equalsIgnoreCase(name()))
			{
				throw new QueryException("Expected FROM at position " + pos + " of the query.");
			}
			final String table = name();
			// The first SELECT's FROM names the operation and must be followed by a parenthesised
			// parameter list, which may be empty, as in 'FROM intersects()'. Later SELECTs read
			// only the table name.
			if (operation == null)
			{
				operation = table;
				expect('(');
				// LinkedHashMap keeps the parameters in written order. A repeated name keeps its
				// last value at its first position.
				parameters = new LinkedHashMap<>();
				if (!accept(')'))
				{
					parsePairs(parameters);
					expect(')');
				}
			}
			selections.add(selection);
			tables.add(table);
		}

		private void parseDataSource()
		{
			final Map<String, String> params = new LinkedHashMap<>();
			// The first two words are the data source name and its main type, e.g. 'DATASOURCE
			// roads CSV'. The loaders read them under these underscore keys.
			params.put("_datasetName", name());
			params.put("_mainType", name());
			skipSpace();
			// Pairs are parsed only if name= follows, so a DATASOURCE without parameters can be
			// followed directly by the next keyword or by inline data.
			if (pos < text.length() && text.charAt(pos) != '{' && isPairAhead())
			{
				parsePairs(params);
			}
			if (accept('{'))
			{
				// Inline data runs to the first '}', so the data itself can't contain one.
				final int end = text.indexOf('}', pos);
				if (end < 0)
				{
					throw new QueryException("The inline data of " + params.get("_datasetName") + " has no closing }.");
				}
				// Drops one leading line break, and the last line break together with any
				// whitespace after it, so the block may start and end on lines of its own.
				params.put("_inlineData", text.substring(pos, end).replaceAll("^\\r?\\n|\\r?\\n\\s*$", ""));
				pos = end + 1;
			}
			sources.add(params);
		}

		// name='value' follows, rather than the next keyword
		private boolean isPairAhead()
		{
			// Reads ahead and then restores pos, so the check consumes nothing.
			final int mark = pos;
			name();
			final boolean pair = accept('=');
			pos = mark;
			return pair;
		}

		/**
		 * Reads comma-separated name='value' pairs; a later duplicate name overwrites the earlier
		 * value.
		 */
		private void parsePairs(Map<String, String> pairs)
		{
			do
			{
				final String name = name();
				expect('=');
				pairs.put(name, value());
			}
			while (accept(','));
		}

		private int skipSpace()
		{
			while (pos < text.length() && Character.isWhitespace(text.charAt(pos)))
			{
				pos++;
			}
			// Returns the new position so callers can compare it with the text length in one step.
			return pos;
		}

		private boolean accept(char c)
		{
			// Skips whitespace first, so any token may be preceded by spaces. On no match, pos
			// stays just past that whitespace.
			if (skipSpace() < text.length() && text.charAt(pos) == c)
			{
				pos++;
				return true;
			}
			return false;
		}

		private void expect(char c)
		{
			if (!accept(c))
			{
				throw new QueryException("Expected '" + c + "' at position " + pos + " of the query.");
			}
		}

		private String name()
		{
			// A bracketed name runs to the first ']' and may hold spaces or any other character
			// except ']'.
			if (accept('['))
			{
				final int end = text.indexOf(']', pos);
				if (end < 0)
				{
					throw new QueryException("A name at position " + pos + " of the query has no closing ].");
				}
				final String name = text.substring(pos, end);
				pos = end + 1;
				return name;
			}
			final int start = pos;
			// Otherwise a name is a run of letters, digits, '_', '.' and '-'. The run may be
			// empty: at '(' the result is ''.
			while (pos < text.length() && (Character.isLetterOrDigit(text.charAt(pos)) || "_.-".indexOf(text.charAt(pos)) >= 0))
			{
				pos++;
			}
			return text.substring(start, pos);
		}

		/**
		 * Reads a single-quoted value in which two quotes stand for one, so 'it''s' yields it's.
		 * Reaching the end without a closing quote throws.
		 */
		private String value()
		{
			expect('\'');
			final StringBuilder value = new StringBuilder();
			while (pos < text.length())
			{
				final char c = text.charAt(pos++);
				if (c != '\'')
				{
					value.append(c);
				}
				else if (pos < text.length() && text.charAt(pos) == '\'')
				{
					value.append(c);
					pos++;
				}
				else
				{
					return value.toString();
				}
			}
			throw new QueryException("A value in the query has no closing quote.");
		}
	}
}
