/*
 * Sends a location lookup to a remote service as an HTTP POST and hands back the raw reply stream.
 * The constructor makes the base URL end in a slash so the fixed service path appends cleanly.
 * lookupLocation opens the connection, has writeRequest stream a line-based UTF-8 body, then
 * either returns the response body or throws QueryException with the status and any error text.
 * The returned stream is not closed here, so the caller owns it.
 */
package com.mivalor.geoanalytics.net;

import com.mivalor.geoanalytics.operations.QueryException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

/**
 * Location Client
 * 
 * Client for contacting the Location service.
 */
public final class LocationClient
{
	private String	baseUrl;
	private String	header;
	private String	apiKey;

	public LocationClient(String baseUrl, final String header, final String apiKey)
	{
		if (!baseUrl.endsWith("/"))
		{
			baseUrl += "/";
		}

		this.baseUrl = baseUrl;
		this.header = header;
		this.apiKey = apiKey;
	}

	/**
	 * Looks up locations for the passed names.
	 */
	public final InputStream lookupLocation(final List names, final String suffix, final String types, final String countries, final String geometry)
	{
		try
		{
			final URL url = new URL(baseUrl + "ravegeo/geoanalytics/location/lookupLocation?key=" + apiKey); 
			final HttpURLConnection conn = (HttpURLConnection) url.openConnection();

			// Enabling output makes HttpURLConnection send the body, and the request goes out as a
			// POST.
			conn.setDoOutput(true);

			try (final OutputStream os = conn.getOutputStream())
			{
				writeRequest(os, names, suffix, types, countries, geometry);
			}

			// A status other than 200 goes to the error branch; only a 200 reply body is returned.
			final int resultCode = conn.getResponseCode();

			if (resultCode != HttpURLConnection.HTTP_OK)
			{
				// We received an error
				String txtReply = conn.getResponseMessage();

				// getErrorStream can return null when there is no error body, so an empty stream
				// is substituted and the reader always has a source.
				try (final InputStream err = conn.getErrorStream();
						BufferedReader br = new BufferedReader(new InputStreamReader(err == null ? InputStream.nullInputStream() : err, "UTF-8")))
				{
					// ready() reports only text readable without blocking, so only the error text
					// already available is appended, each line prefixed by " - ".
					while (br.ready())
					{
						txtReply += " - " + br.readLine();
					}
				}

				throw new QueryException("The location service responded with error: " + resultCode + ", " + txtReply);
			}

			return conn.getInputStream();
		}
		catch (final IOException e)
		{
			// Failures to connect, write or read are wrapped in the unchecked QueryException with
			// the cause kept.
			throw new QueryException("Could not contact location service.", e);
		}
	}

	/**
	 * Writes a location lookup request.
	 * 
	 * @see #lookupLocation
	 */
	private void writeRequest(final OutputStream stream, final List names, final String suffix, final String types, final String countries, final String geometry) throws UnsupportedEncodingException
	{
		// Body is header, suffix, types, countries, geometry and the name count, one per line,
		// then one name per line; names ["Oslo","Bergen"] end with "2", "Oslo", "Bergen".
		final PrintStream out = new PrintStream(stream, false, "UTF-8");
		out.println(header);
		out.println(suffix);
		out.println(types);
		out.println(countries);
		out.println(geometry);
		out.println(names.size() + "");

		for (final Object name : names)
		{
			// Each element is cast to String, so a non-String name throws ClassCastException.
			out.println((String) name);
		}
	}
}
