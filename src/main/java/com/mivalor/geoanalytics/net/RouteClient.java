/*
 * Builds XML routing requests and posts them to a route engine, parsing the XML reply.
 * createRouteRequest fills the common attributes from the context's API key and the endpoint's
 * service name, and createDistanceMatrixRequest adds a reply mode and destination limit on top.
 * sendRoute posts a config node to the endpoint's base URL plus a request path, forwards client
 * headers from the same context, and turns failures into ServiceException or QueryException. The
 * two constructor arguments are the shared state every method reads.
 */
package com.mivalor.geoanalytics.net;

import app.config.xml.ConfigException;
import app.config.xml.ConfigNode;
import app.config.xml.ConfigParseException;
import app.config.xml.XmlConfig;

import com.mivalor.geoanalytics.data.RequestContext;
import com.mivalor.geoanalytics.data.ServiceException;
import com.mivalor.geoanalytics.location.LookupResult;
import com.mivalor.geoanalytics.operations.QueryException;
import com.mivalor.xml.ElementBuilder;
import com.mivalor.xml.XmlWriter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.log4j.Logger;

/**
 * Client for communicating with the Route module for execution of
 * routing requests.
 */
public final class RouteClient
{
	private static final Logger logger = Logger.getLogger("com.mivalor.geoanalytics.externalconnections.RouteEngineConnector");

	/**
	 * Supplies the base URL for sendRoute and the service attribute for built requests.
	 */
	private LookupResult engineEndpoint;
	/**
	 * Supplies the API key and the optional X-Forwarded-For and Referer values.
	 */
	private RequestContext routeSettings;

	public RouteClient(final LookupResult engineEndpoint, final RequestContext routeSettings)
	{
		this.engineEndpoint = engineEndpoint;
		this.routeSettings = routeSettings;
	}

	/**
	 * summary true selects reply "M", false selects "S"; maxDestinations is written as a decimal
	 * string, e.g. 25 becomes "25".
	 */
	public final ElementBuilder createDistanceMatrixRequest(final boolean summary, final String criteria, final int maxDestinations, final String transportation)
	{
		//<distancematrixrequest key="" reply=""/>
		final ElementBuilder distMatRequest = createRouteRequest("DistanceMatrixRequest", (summary) ? "M" : "S", criteria, transportation);
		distMatRequest.attribute("maxDestinations", maxDestinations + "");
		return distMatRequest;
	}

	/**
	 * message becomes the element name; key and service come from the shared state, the other
	 * attributes are copied as passed.
	 */
	public final ElementBuilder createRouteRequest(final String message, final String reply, final String criteria, final String transportation)
	{
		//<routerequest key="" service="" reply="" />

		final ElementBuilder route = ElementBuilder.create(message);
		route.attribute("key", routeSettings.getApiKey());
		route.attribute("reply", reply);
		route.attribute("service", engineEndpoint.getService());
		route.attribute("transportation", transportation);
		route.attribute("criteria", criteria);

		return route;
	}

	public final XmlConfig sendRoute(final ConfigNode route, final String requestPath)
	{
		try
		{
			final URL url = new URL(engineEndpoint.getBaseUrl() + "/" + requestPath +"?format=xml");
			final HttpURLConnection conn = (HttpURLConnection) url.openConnection();

			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/xml");

			// Each header is set only when the context holds a value, so a null leaves it off.
			if (routeSettings.getForwardedFor() != null)
			{
				conn.setRequestProperty("X-Forwarded-For", routeSettings.getForwardedFor());
			}

			if (routeSettings.getReferer() != null)
			{
				conn.setRequestProperty("Referer", routeSettings.getReferer());
			}

			// A write failure is logged and rethrown as ServiceException naming the path, before
			// any response is read.
			try (final OutputStream os = conn.getOutputStream();)
			{
				final XmlWriter writer = new XmlWriter(route);
				writer.write(os);
			}
			catch (final ConfigException e)
			{
				logger.error("Failed to create " +  requestPath + " request", e);
				throw new ServiceException("Failed to create " + requestPath + " request: " + e.getMessage());
			}

			try
			{
				final int resultCode = conn.getResponseCode();

				if (resultCode != HttpURLConnection.HTTP_OK)
				{
					// We received an error
					String txtReply = "";
					String message = "";

					try (final InputStream err = conn.getErrorStream();
							BufferedReader br = new BufferedReader(new InputStreamReader(err == null ? InputStream.nullInputStream() : err, "UTF-8")))
					{
						while (br.ready())
						{
							txtReply += " - " + br.readLine();
						}

						// Only the message attribute reaches the exception while the full text
						// goes to the log; for " - <error message="No route">", start is pos + 9
						// at "N" and end is the next quote, giving "No route".
						int pos = -1;

						if ((pos = txtReply.indexOf("message=")) >= 0)
						{
							final int end = txtReply.indexOf('"', pos + 9);
							message = txtReply.substring(pos + 9, end < 0 ? txtReply.length() : end);
						}
					}

					logger.error("Route request failed with error: " + conn.getResponseCode() + ", " + txtReply);
					throw new QueryException("Route request failed with error: " + conn.getResponseCode() + ", " + message);
				}

				// The reply body is parsed into an XmlConfig and returned.
				final XmlConfig resultConfig = new XmlConfig(conn.getInputStream(), null);

				return resultConfig;
			}
			catch (final ConfigParseException e)
			{
				// The status is added only when it is not 200, so a malformed 200 reply reports an
				// empty code.
				String code = "";

				if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
				{
					// We received an error
					code += conn.getResponseCode();
				}

				logger.error("Failed to parse " +  requestPath + " reply due to " + code, e);
				throw new ServiceException("Failed to parse " + requestPath + " due to " + code + ". reply: " + e.getMessage());
			}
		} catch (final IOException e) {
			// The cause is kept only in the log; the ServiceException carries just its message.
			logger.error("Could not connect to route module", e);
			throw new ServiceException("Could not connect to route module: " + e.getMessage());
		}

	}
}
