/*
 * Authorizes requests on a local server against one fixed, lower-cased whitelist that mixes
 * operation names and dataset types, and records limit requests in the log. Both checks look the
 * type up case-insensitively; a miss returns false or, when the caller asks for an error, throws
 * the exception type that fits the check.
 */
package com.mivalor.geoanalytics;

import com.mivalor.geoanalytics.data.Authorizer;
import com.mivalor.geoanalytics.data.RequestContext;
import com.mivalor.geoanalytics.datasource.DatasetException;
import com.mivalor.geoanalytics.operations.QueryException;
import com.mivalor.http.DateFormats;

import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Logger;

public final class LocalServerAccessManager implements Authorizer
{
	private static final Logger logger =
		Logger.getLogger("com.mivalor.geoanalytics.LocalServerAccessManager");

	// Operations and dataset types permitted on a local server, in lower case
	private static Set allowedOperations = new HashSet();

	/**
	 * The set is shared by isAllowed and isAllowedStrict, so an operation name also passes the
	 * dataset check and a dataset type also passes the operation check.
	 */
	static
	{
		allowedOperations.add("binning".toLowerCase());
		allowedOperations.add("closer".toLowerCase());
		allowedOperations.add("closest".toLowerCase());
		allowedOperations.add("cluster".toLowerCase());
		allowedOperations.add("dissolve".toLowerCase());
		allowedOperations.add("intersects".toLowerCase());
		allowedOperations.add("intersectsmost".toLowerCase());
		allowedOperations.add("iplookup".toLowerCase());
		// Entries are lower-cased because lookups lower-case the requested type: "Load" is stored
		// as "load" and so accepts "LOAD" or "Load".
		allowedOperations.add("Load".toLowerCase());
		allowedOperations.add("namedpointlookup".toLowerCase());
		allowedOperations.add("namedarealookup".toLowerCase());
		allowedOperations.add("routes".toLowerCase());
		allowedOperations.add("simplify".toLowerCase());
		allowedOperations.add("SpatialIndex".toLowerCase());
		allowedOperations.add("travelAreas".toLowerCase());
		allowedOperations.add("within".toLowerCase());

		allowedOperations.add("csv");
		allowedOperations.add("geofile");
		allowedOperations.add("inline");
		allowedOperations.add("locationservice");
		allowedOperations.add("database");
	}

	@Override
	public final boolean isAllowed(final String type, final boolean error)
		throws QueryException
	{
		// type must be non-null, since toLowerCase is called on it; with error false a disallowed
		// type just yields false.
		final boolean canUse = allowedOperations.contains(type.toLowerCase());
		if (error && !canUse)
		{
			throw new QueryException(
				"You are not allowed to use the " + type + " operation on a local server.");
		}
		return canUse;
	}

	@Override
	public final boolean isAllowedStrict(final String type, final boolean error)
		throws DatasetException
	{
		// Same lookup as isAllowed; only the exception type and its wording differ.
		final boolean canUse = allowedOperations.contains(type.toLowerCase());
		if (error && !canUse)
		{
			throw new DatasetException(
				"You are not allowed to use the " + type + " dataset type on a local server.");
		}
		return canUse;
	}

	@Override
	public final void applyLimit(final String userName, final RequestContext requestContext, final int limit)
	{
		// Builds one comma-separated info line of timestamp, user name, license key, executor,
		// host and limit; the limit itself is not applied here.
		final StringBuilder sb = new StringBuilder();
		sb.append(DateFormats.formatNow()).append(",");
		sb.append(userName).append(",").append(requestContext.getLicenseKey()).append(",");
		sb.append(requestContext.getExecutor()).append(",").append(requestContext.getHost());
		sb.append(",").append(limit);

		logger.info(sb.toString());
	}
}
