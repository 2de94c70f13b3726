/*
 * Resolves the IP addresses in one column of a named table into location data through the
 * registry's "default" IP lookup service, and returns them as a new five-column "IPTable" dataset.
 * The constructor reads the address column once. execute runs the lookup, while executeEmpty skips
 * it, and both go through buildResult so the column layout is identical. The rows field only
 * carries the lookup output from execute to buildResult.
 */
package com.mivalor.geoanalytics.operations;

import com.mivalor.geoanalytics.data.ServiceRegistry;
import com.mivalor.geoanalytics.datasource.ColumnType;
import com.mivalor.geoanalytics.datasource.Dataset;
import com.mivalor.geoanalytics.location.BatchLookup;
import com.mivalor.geoanalytics.location.LocationResult;
import java.util.ArrayList;
import java.util.List;

public final class IpLookupOperation extends Operation {
  private List rows;
  private String[] ipValues;
  private String ipField;
  private String tableName;
  private ServiceRegistry registry;

  /**
   * One STRING type per output column, matched by position to columnValues and columnNames.
   */
  private static final ColumnType[] columnTypes = new ColumnType[] {
      ColumnType.STRING, ColumnType.STRING, ColumnType.STRING,
      ColumnType.STRING, ColumnType.STRING
  };

  public IpLookupOperation(QueryContext queryContext,
      ServiceRegistry registry) {
    // Both the table and the column come from the required query parameters "ipTable" and
    // "ipField".
    this(queryContext.getDatasets().get(
            queryContext.getRequiredParameter("ipTable", "iplookup")),
        queryContext.getRequiredParameter("ipField", "iplookup"), registry);
  }

  private IpLookupOperation(Dataset ipTable, String ipField,
      ServiceRegistry registry) {
    this.ipField = ipField;
    this.tableName = ipTable.getName();
    ipValues = ipTable.getColumnAsStrings(this.ipField);
    this.registry = registry;
  }

  @Override
  public final OperationResult execute() throws QueryException {
    BatchLookup lookup;
    // A missing service fails the query with a QueryException before any lookup is attempted.
    if ((lookup = registry.getIpLookupService("default")) == null) {
      throw new QueryException("The 'default' ip lookup database " +
          "is not registered.");
    }
    rows = lookup.lookup(ipValues);
    return buildResult();
  }

  @Override
  public final OperationResult executeEmpty() {
    rows = new ArrayList();
    return buildResult();
  }

  private OperationResult buildResult() {
    String[] ip_from = new String[rows.size()];
    String[] ip_to = new String[rows.size()];
    String[] country_iso = new String[rows.size()];
    String[] city = new String[rows.size()];
    String[] admin1_code = new String[rows.size()];
    String[] geometry = new String[rows.size()];

    // Each LocationResult row becomes one cell in each per-field array, so row i of every column
    // describes the same address.
    for (int i = 0; i < rows.size(); ++i) {
      ip_from[i] = ((LocationResult) rows.get(i)).getIpFrom();
      ip_to[i] = ((LocationResult) rows.get(i)).getIpTo();
      country_iso[i] = ((LocationResult) rows.get(i)).getCountryIso();
      city[i] = ((LocationResult) rows.get(i)).getCity();
      admin1_code[i] = ((LocationResult) rows.get(i)).getAdmin1Code();
      geometry[i] = ((LocationResult) rows.get(i)).getGeometry();
    }
    // Dropping the reference lets the lookup rows be collected once they are copied.
    rows = null;

    // This order must match columnNames and columnTypes: address, geometry, country, admin-1 code,
    // city.
    Object[] columnValues = new Object[] {
        ip_from, geometry, country_iso, admin1_code, city
    };

    String[] columnNames = new String[] {
        ipField,
        tableName + "_Geometry",
        "CountryIso2",
        tableName + "_Adm1Code",
        tableName + "_City"
    };

    // The address column, named after the input field, becomes the result's index column.
    Dataset ipTableResult = new Dataset(
        "IPTable", columnNames, columnTypes, ipField, columnValues);

    return new OperationResult(ipTableResult);
  }
}
