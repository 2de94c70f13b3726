/*
 * Abstract base whose subclasses each produce an OperationResult through either of two methods.
 */
package com.mivalor.geoanalytics.operations;

import com.mivalor.geoanalytics.data.ReplyException;
import com.mivalor.geoanalytics.datasource.DatasetException;

public abstract class Operation {
  /**
   * Callers must handle the dataset, reply and query checked exceptions.
   */
  public abstract OperationResult execute() throws DatasetException,
      ReplyException, QueryException;
  /**
   * Declares no checked exceptions, unlike execute.
   */
  public abstract OperationResult executeEmpty();
}
