package com.mivalor.geoanalytics.operations;

import com.mivalor.geoanalytics.data.ServiceException;

public final class QueryException extends ServiceException {

    public QueryException(String message) {super(message);}
    public QueryException(String message, Throwable cause) {super(message, cause);}

}
