/*
 * Passes a named dataset from the query context through unchanged as the operation's result. The
 * constructor resolves the "dataset" parameter and throws a ReplyException if no dataset has that
 * name, while executeEmpty returns an empty result.
 */
package com.mivalor.geoanalytics.operations;

import com.mivalor.geoanalytics.data.ReplyException;
import com.mivalor.geoanalytics.datasource.Dataset;

public final class LoadOperation extends Operation {
  private final Dataset loadedDataset;

  public LoadOperation(final QueryContext queryContext)
      throws ReplyException {
    loadedDataset = queryContext.getDatasets().get(
        queryContext.getRequiredParameter("dataset", "Load operation"));

    if (loadedDataset == null) {
      throw new ReplyException("Dataset named "
          + queryContext.getRequiredParameter("dataset", "Load operation")
          + " not found in Load operation.");
    }
  }

  @Override
  public final OperationResult execute() {
    return new OperationResult(loadedDataset);
  }

  @Override
  public final OperationResult executeEmpty() {
    return new OperationResult();
  }
}
