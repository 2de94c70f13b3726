/*
 * An unchecked exception for service failures that may carry a status code; statusCode is set only
 * by the message-and-code constructor and is otherwise 0.
 */
package com.mivalor.geoanalytics.data;

public class ServiceException extends RuntimeException
{
	protected int statusCode;

	public ServiceException()
	{
		super();
	}

	public ServiceException(String message)
	{
		super(message);
	}

	public ServiceException(Throwable cause)
	{
		super(cause);
	}

	public ServiceException(String message, Throwable cause)
	{
		super(message, cause);
	}

	public ServiceException(String message, int statusCode)
	{
		super(message);
		this.statusCode = statusCode;
	}
}
