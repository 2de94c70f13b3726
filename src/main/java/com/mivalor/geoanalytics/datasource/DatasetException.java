/*
 * ServiceException for dataset failures; the message and cause constructors set statusCode to 471,
 * one constructor takes an explicit code, and the no-argument constructor leaves statusCode as the
 * superclass sets it.
 */
package com.mivalor.geoanalytics.datasource;

import com.mivalor.geoanalytics.data.ServiceException;

public final class DatasetException extends ServiceException {

    public DatasetException() {super();}
    public DatasetException(String message) {super(message);statusCode = 471;}
    public DatasetException(Throwable cause) {super(cause);statusCode = 471;}
    public DatasetException(String message, int statusCode) {super(message);this.statusCode = statusCode;}
    public DatasetException(String message, Throwable cause) {super(message, cause);statusCode = 471;}

}
