/*
 * Area variant of the location lookup. It requires nameTable, nameField and type, takes country as
 * optional with an empty default, passes an empty source and the result type "area", and publishes
 * the shared parameters under "NamedAreaLookup".
 */
package com.mivalor.geoanalytics.operations;

import com.mivalor.geoanalytics.data.ServiceRegistry;

public final class NamedAreaLookupOperation extends LocationLookupOperation {
  public static final String definition;
  static {
    definition = Parameter.toOperationJson("NamedAreaLookup", null,
        LocationLookupOperation.parameters);
  }

  public NamedAreaLookupOperation(QueryContext queryContext,
      ServiceRegistry registry) {
    super(queryContext.getDatasets().get(
        queryContext.getRequiredParameter("nameTable", "namedarealookup")),
        queryContext.getRequiredParameter("nameField", "namedarealookup"),
        queryContext.getRequiredParameter("type", "namedarealookup"),
        queryContext.getParameterOrDefault("country", ""),
        "", "area", registry);
  }
}
