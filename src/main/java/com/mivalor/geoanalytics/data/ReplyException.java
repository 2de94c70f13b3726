/*
 * Exception that passes its message and/or cause to the parent and then sets the status code to
 * 470 in all three constructors.
 */
package com.mivalor.geoanalytics.data;

public final class ReplyException extends ServiceException
{
	public ReplyException(String message)
	{
		super(message);
		statusCode = 470;
	}

	public ReplyException(String message, Exception e)
	{
		super(message, e);
		statusCode = 470;
	}

	public ReplyException(Exception e)
	{
		super(e);
		statusCode = 470;
	}
}
