/*
 * Posts a batch of IP addresses to a remote lookup endpoint over HTTP and hands back the raw
 * response stream. The constructor ensures the base URL ends in a slash. lookupIp builds the
 * endpoint URL with the API key as a query parameter and writes the body through writeRequest. It
 * then either returns the response body or throws QueryException with the status code and the
 * first error line.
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

/**
 * IP Lookup Client
 * 
 * Client for contacting the IP Lookup service.
 */
public final class IpLookupClient
{
	private String	baseUrl;
	private String	header;
	private String	apiKey;

	public IpLookupClient(String baseUrl, final String header, final String apiKey)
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
	 * Looks up locations for the passed IP addresses.
	 */
	public final InputStream lookupIp(final String[] ips)
	{
		try
		{
			final URL url = new URL(baseUrl + "ravegeo/geoanalytics/location/lookupip?key=" + apiKey); 
			final HttpURLConnection conn = (HttpURLConnection) url.openConnection();

			// Output must be enabled before getOutputStream is called, which turns this into a
			// request with a body (POST by default for HttpURLConnection).
			conn.setDoOutput(true);

			// Closing the stream here finishes the body before getResponseCode sends the request
			// and reads the status.
			try (final OutputStream os = conn.getOutputStream())
			{
				writeRequest(os, ips);
			}

			final int resultCode = conn.getResponseCode();

			if (resultCode != HttpURLConnection.HTTP_OK)
			{
				// We received an error
				String txtReply = conn.getResponseMessage();

				try (final InputStream err = conn.getErrorStream();
						BufferedReader br = new BufferedReader(new InputStreamReader(err, "UTF-8")))
				{
					// Reads at most one line, and only if data is already available, so an empty
					// or slow error body leaves just the status message.
					if (br.ready())
					{
						txtReply += " - " + br.readLine();
					}
				}

				throw new QueryException("The iplookup service responded with error: " + resultCode + ", " + txtReply);
			}

			// The caller owns this stream and is responsible for reading and closing it.
			return conn.getInputStream();
		}
		catch (final IOException e)
		{
			throw new QueryException("Could not contact iplookup service.", e);
		}
	}

	/**
	 * Writes an ip lookup request.
	 */
	private void writeRequest(final OutputStream stream, final String[] ips) throws UnsupportedEncodingException
	{
		// The PrintStream is left open; the try-with-resources in lookupIp closes the underlying
		// connection stream.
		final PrintStream out = new PrintStream(stream, false, "UTF-8");
		out.println(header);
		// Line order is header, then count, then one address per line, e.g. two IPs produce a line
		// reading 2 followed by two address lines.
		out.println(ips.length + "");

		for (final String ip : ips)
		{
			out.println(ip);
		}
	}
}
