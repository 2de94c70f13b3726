/*
 * Point variant of the location lookup. It requires nameTable, nameField and type, takes country
 * as optional with an empty default, passes an empty source and the result type "point", and
 * publishes the shared parameters under "NamedPointLookup".
 */
package com.mivalor.geoanalytics.operations;

import com.mivalor.geoanalytics.data.ServiceRegistry;

public final class NamedPointLookupOperation extends LocationLookupOperation {
  public static final String definition;
  static {
    definition = Parameter.toOperationJson("NamedPointLookup", null,
        LocationLookupOperation.parameters);
  }

  public NamedPointLookupOperation(QueryContext queryContext,
      ServiceRegistry registry) {
    super(queryContext.getDatasets().get(
        queryContext.getRequiredParameter("nameTable", "namedpointlookup")),
        queryContext.getRequiredParameter("nameField", "namedpointlookup"),
        queryContext.getRequiredParameter("type", "namedpointlookup"),
        queryContext.getParameterOrDefault("country", ""),
        "", "point", registry);
  }
}
