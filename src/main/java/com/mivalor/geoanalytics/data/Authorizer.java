package com.mivalor.geoanalytics.data;

import com.mivalor.geoanalytics.datasource.DatasetException;
import com.mivalor.geoanalytics.operations.QueryException;

/**
 * Decides which operations and dataset types a request may use.
 */
public interface Authorizer
{
	boolean isAllowed(String operation, boolean error) throws QueryException;

	boolean isAllowedStrict(String datasetType, boolean error) throws DatasetException;

	void applyLimit(String userName, RequestContext requestContext, int limit);
}
