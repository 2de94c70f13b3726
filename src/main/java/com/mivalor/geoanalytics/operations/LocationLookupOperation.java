/*
 * Matches the values of one name column against geographic names through a NameLookup, and returns
 * the NameLookup itself as the only item of the result. The constructor reads the column and
 * configures the lookup. execute runs the lookup over the column values, while executeEmpty
 * returns the same wrapper without running it. Subclasses choose point or area results through
 * resultType and reuse the parameters array for their JSON definitions.
 */
package com.mivalor.geoanalytics.operations;

import com.mivalor.geoanalytics.data.ReplyException;
import com.mivalor.geoanalytics.data.ServiceRegistry;
import com.mivalor.geoanalytics.datasource.AreaTypes;
import com.mivalor.geoanalytics.datasource.Dataset;
import com.mivalor.geoanalytics.datasource.NameLookup;
import java.util.ArrayList;
import java.util.Arrays;

public class LocationLookupOperation extends Operation {
  /**
   * Parameter list shared by both subclasses: type accepts the values in AreaTypes.AREA_TYPES and
   * defaults to "ANY", and country may be omitted.
   */
  protected static final Parameter[] parameters = new Parameter[] {
      new Parameter("nameTable", "dataset", "Names table"),
      new Parameter("nameField", "string", "Name field"),
      new Parameter("type", "string", "Type of data" )
          .setOptions(AreaTypes.AREA_TYPES)
          .setDefaultValue("ANY"),
      new Parameter("country", "string", "Country code(s)")
          .markOptional()
  };
  static {
    String name = Parameter.toOperationJson("LocationLookup", null,
        parameters);
  }

  private NameLookup lookup;
  private String tableName, keyField;
  private String[] columns;
  private ServiceRegistry registry;

  public LocationLookupOperation(Dataset nameTable, String keyField,
      String type, String country, String source, String resultType,
      ServiceRegistry registry) {
    if (nameTable == null) {
      throw new ReplyException("The name table of the location lookup operation was not found.");
    }
    this.tableName = nameTable.getName();
    this.keyField = keyField;
    this.columns = nameTable.getColumnAsStrings(this.keyField);
    this.registry = registry;

    // A type of "ANY", in any letter case, is passed on as an empty string; other values,
    // including null, are passed unchanged. Geometries come from the geometry service registered
    // as "default".
    this.lookup = new NameLookup(type != null &&
        type.equalsIgnoreCase("ANY") ? "" : type, country, source,
        "LookupResult", resultType, this.keyField, this.tableName,
        this.registry.getGeometryService("default"));
  }

  @Override
  public final OperationResult execute() {
    this.lookup.lookup(Arrays.asList(this.columns));

    return buildResult();
  }

  private OperationResult buildResult() {
    ArrayList results = new ArrayList();
    // The result item is the lookup object, not a dataset.
    results.add(this.lookup);
    return new OperationResult(results);
  }

  @Override
  public final OperationResult executeEmpty() {
    return buildResult();
  }
}
