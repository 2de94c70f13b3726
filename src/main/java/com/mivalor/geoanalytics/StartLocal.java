/*
 * Runs a loopback-only socket server that hands text requests to a query router, while the main
 * thread checks a license and keeps the process alive. main builds the router and its remote
 * services, starts the serving thread, then validates the license. The two threads share static
 * flags: clientConnected keeps main waiting past its ten-minute window, healthy and errorMessage
 * turn every reply into an error after a startup failure, and stopped lets main's error path wait
 * for one answered request. Each connection sends two blocks, an operation name and a request
 * body, and gets "GA\n" followed by the result.
 */
package com.mivalor.geoanalytics;

import com.mivalor.areafiltering.GeometryUtil;
import com.mivalor.geoanalytics.data.GeoAnalyticsIQLManager;
import com.mivalor.geoanalytics.data.ReplyException;
import com.mivalor.geoanalytics.data.RequestContext;
import com.mivalor.geoanalytics.data.ServiceException;
import com.mivalor.geoanalytics.location.AnalyticsLookup;
import com.mivalor.geoanalytics.location.LookupResult;
import com.mivalor.geoanalytics.location.RemoteLookupService;
import com.mivalor.geoanalytics.location2.RemoteGeometryService;
import com.mivalor.geoanalytics.net.IpLookupClient;
import com.mivalor.geoanalytics.net.LocationClient;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Random;

import org.apache.log4j.Logger;

public class StartLocal implements Runnable
{
	private static final Logger logger = Logger.getLogger("com.mivalor.geoanalytics.StartLocal");

	private static ServerSocket serverSocket;

	private static GeoAnalyticsIQLManager requestRouter;
	private static boolean clientConnected = false;
	private static RequestContext executionContext;
	private static String licenseKey;
	private static String environment;
	private static String hostName;
	private static String errorMessage = "";
	private static boolean healthy = true;
	/**
	 * Starts true, so a failure before the serving thread starts skips the wait loops in main's
	 * error handlers.
	 */
	private static boolean stopped = true;

	public static void main(final String[] args)
		throws Exception
	{
		try
		{
			// Arguments in order: port, license key, environment, location server path, route
			// server path, geocoder server path; extra arguments are ignored.
			if (args.length < 6)
			{
				throw new Exception(
					"Expecting port, key, platform, locationServerPath, routeServerPath and geocoderServerPath as arguments.");
			}
			final String port = args[0];
			licenseKey = args[1];
			environment = args[2];

			final String locationServerPath = args[3];
			final String routeServerPath = args[4];
			final String geocoderServerPath = args[5];

			hostName = InetAddress.getLocalHost().getHostName();

			logger.info("Starting Server on port " + port);

			// getByName(null) yields the loopback address, so only local clients can connect; up
			// to 10 connections may wait in the backlog.
			serverSocket =
				new ServerSocket(Integer.parseInt(port), 10, InetAddress.getByName(null));

			// Every request is authorized by LocalServerAccessManager.
			requestRouter = new GeoAnalyticsIQLManager(null, new LocalServerAccessManager(), null);

			// The location server path feeds both the geometry and the IP lookup services; the
			// route and geocoder paths get fixed suffixes below.
			final RemoteGeometryService geometryService =
				new RemoteGeometryService("default", new LocationClient(locationServerPath,
					"default", licenseKey));
			requestRouter.registerService(geometryService);

			final RemoteLookupService lookupService =
				new RemoteLookupService("default", new IpLookupClient(locationServerPath,
					"default", licenseKey));
			requestRouter.registerService(lookupService);

			final LookupResult lookupResult = new LookupResult(routeServerPath + "/ravegeo/route2/", "default", "default");
			requestRouter.registerService(lookupResult);

			final AnalyticsLookup analyticsLookup = new AnalyticsLookup(geocoderServerPath + "/ravegeo/geocode2/BatchGeocode", "default", "default");
			requestRouter.registerService(analyticsLookup);

			// Every request runs in this one context, built from the license key and fixed local
			// values.
			executionContext =
				new RequestContext(licenseKey, "localExecutor", "local", "127.0.0.0", "1.3", false);

			// The thread starts before the license check, so a client can still connect and
			// receive the failure message if the check fails.
			final Thread localServerThread = new Thread(new StartLocal());

			localServerThread.start();
			stopped = false;

			// Throws on a failed check; the handler below then marks the server unhealthy instead
			// of closing it at once.
			checkLicense(true);
			final long lastValidated = System.currentTimeMillis();

			// Serve for ten minutes, and beyond that for as long as a client is connected
			while ((System.currentTimeMillis() < (lastValidated + 600000L)) || clientConnected)
			{
				Thread.sleep(10000L);
			}
			stopped = true;
			logger.info("Stopping Server on port " + port);
			serverSocket.close();
		}
		catch (final Exception ex)
		{
			// Marks the server unhealthy so run answers every request with this message, then
			// waits until run has served a request and set stopped before closing the socket and
			// returning.
			logger.error(ex);
			healthy = false;
			errorMessage = ex.getMessage();
			while (!stopped)
			{
				Thread.sleep(10000L);
			}
			if (((serverSocket != null) && !serverSocket.isClosed()))
			{
				serverSocket.close();
			}
			return;
		}
		catch (OutOfMemoryError ex)
		{
			// Same handling as above, with a fixed message asking for more memory in place of the
			// error's own.
			logger.error(ex);
			healthy = false;
			errorMessage = "GeoAnalytics Plus has memory problem, please increase the memory in the geoAnalyticMemory setting in the config file";
			while (!stopped)
			{
				Thread.sleep(10000L);
			}
			if (((serverSocket != null) && !serverSocket.isClosed()))
			{
				serverSocket.close();
			}
			return;
		}
	}

	private static void checkLicense(boolean tryAgain)
		throws Exception
	{
		// The nonce is made non-negative and folded into the checksum; the reply must carry it
		// back for the comparison below.
		Random randomGenerator = new SecureRandom();
		long nonce = randomGenerator.nextLong();
		if (nonce < 0L)
			nonce = -nonce;
		HttpURLConnection connection = openLicenseConnection(nonce);
		try
		{
			// The connection from openLicenseConnection is not yet connected, so the timeout set
			// here still applies to connect.
			connection.setConnectTimeout(10000);
			connection.connect();

			String responseMessage = connection.getResponseMessage();
			// A reason phrase other than "OK" means the first line of the body is taken as the
			// error text.
			if (!responseMessage.equalsIgnoreCase("OK"))
			{
				InputStreamReader inputStreamReader =
					new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8);
				BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
				String errorRead = bufferedReader.readLine();

				throw new Exception(errorRead);
			}

			InputStreamReader inputStreamReader =
				new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8);
			BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
			String responseText = bufferedReader.readLine();
			// The first line holds a status, then after "&" the value passed to verifyChecksum; a
			// status other than "OK" is thrown as the error message.
			String[] response = responseText.split("&");

			if (!"OK".equals(response[0]))
			{
				throw new Exception(response[0]);
			}

			// The signed reply has to carry back the nonce that was sent
			long signedResponse = GeometryUtil.verifyChecksum(response[0], response[1]);
			if (signedResponse != nonce)
			{
				throw new Exception("The communication to the server has been tampered with.");
			}
		}
		catch (IOException ex)
		{
			// Only IOExceptions reach here; the license errors thrown above pass out unchanged.
			logger.error(ex);

			try
			{
				// The retry passes false, so a second IOException does not recurse again and ends
				// in the same "Could not contact" exception.
				if (tryAgain)
				{
					checkLicense(false);
				}
			}
			catch (Exception ex2)
			{
				throw new Exception("Could not contact the license service. Please contact support.");
			}
			throw new Exception("Could not contact the license service. Please contact support.");
		}
	}

	private static HttpURLConnection openLicenseConnection(long nonce)
		throws Exception
	{
		try
		{
			// The checksum ties the key, host name, environment and service name to the nonce that
			// checkLicense expects back.
			String checksum = GeometryUtil.checksum(licenseKey + hostName + environment + "gaplus", nonce);
			// The base address comes from the licenseService system property, with a built-in
			// default when it is unset.
			URL url =
				new URL(System.getProperty("licenseService", "https://licenses.example") + "/ravegeo/access/openapi/isAllowedPlus?key=" +
					licenseKey + "&hostname=" + hostName + "&environment=" +
					URLEncoder.encode(environment, "UTF-8") + "&service=" + "gaplus" + "&sum=" +
					checksum);
			// openConnection does not connect; checkLicense sets the timeout and connects.
			return (HttpURLConnection)url.openConnection();
		}
		catch (IOException ex)
		{
			logger.error(ex);
			throw new Exception("Could not contact the license service. Please contact support.");
		}
	}

	private static String readBlock(BufferedReader reader)
	{
		// Joins lines with "\n" and drops the terminating ";" line, so the lines "execute" and ";"
		// read as "execute"; a stream that ends early or an IOException returns the text read so
		// far.
		StringBuilder sb = new StringBuilder();

		try
		{
			String line = null;
			boolean first = true;
			// A block ends at a line holding only ";" or at the end of the stream
			while (((line = reader.readLine()) != null) && !line.equals(";"))
			{
				if (first)
				{
					first = false;
				}
				else
				{
					sb.append("\n");
				}

				sb.append(line);
			}
		}
		catch (IOException ex)
		{
			ex.printStackTrace();
		}

		return sb.toString();
	}

	@Override
	public void run()
	{
		InputStream is = null;
		while (true)
		{
			Socket clientSocket = null;

			OutputStream os = null;
			try
			{
				// main polls this flag: it stays false while blocked in accept, so main can stop
				// once its window has passed.
				clientConnected = false;

				clientSocket = serverSocket.accept();

				clientConnected = true;

				is = clientSocket.getInputStream();
				os = new BufferedOutputStream(clientSocket.getOutputStream());
			}
			catch (IOException ex)
			{
				logger.error("Could not accept connection. Closing Down.", ex);
				// accept also throws when main closes the server socket, so shutdown ends the
				// process here with status 1.
				System.exit(1);
			}

			try
			{
				BufferedReader reader = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));

				// The operation name is trimmed; the request body keeps its line breaks.
				String operation = readBlock(reader).trim();
				String request = readBlock(reader);

				// The "GA\n" header is sent and flushed before any result or error.
				String response = "GA\n";

				os.write(response.getBytes(StandardCharsets.UTF_8));
				os.flush();

				InputStream requestStream = new ByteArrayInputStream(request.getBytes(StandardCharsets.UTF_8));
				// After a startup failure every request, whatever its operation, gets the stored
				// message prefixed by the character with code 42, as every error reply here is.
				if (!healthy)
				{
					final PrintWriter writer = new PrintWriter(os);
					writer.write(42);
					writer.write(errorMessage);
					writer.flush();
				}
				else if ("evaluate".equalsIgnoreCase(operation))
				{
					// "evaluate" matches in any case, the operations below only in exact lower
					// case; an operation matching no branch gets only the "GA\n" header.
					requestRouter.processInlineQuery(requestStream, os, executionContext);
				}
				else if ("execute".equals(operation))
				{
					requestRouter.processQuery(requestStream, os, executionContext);
				}
				else if ("capabilities".equals(operation))
				{
					// Capabilities are fetched with a null context rather than executionContext.
					String result = requestRouter.getCapabilities((RequestContext)null);

					final PrintWriter writer = new PrintWriter(os);
					writer.write(result);
					writer.flush();
				}
				else if ("testconnection".equals(operation))
				{
					final PrintWriter writer = new PrintWriter(os);
					writer.write("OK");
					writer.flush();
				}
				os.flush();

				clientSocket.close();

				// Setting stopped after an answered request releases the wait loop in main's error
				// handlers.
				stopped = true;
			}
			catch (ServiceException se)
			{
				// A ReplyException is logged only at trace level; the client gets the message
				// after the code 42 character either way.
				if ((se instanceof ReplyException))
				{
					logger.trace(se);
				}
				else
				{
					logger.error(se);
				}
				final PrintWriter writer = new PrintWriter(os);
				writer.write(42);
				writer.println(se.getMessage());
				writer.flush();
				try
				{
					clientSocket.close();
				}
				catch (IOException ioe)
				{
					logger.error("Could not close connection.", ioe);
					ioe.printStackTrace();
				}
			}
			catch (Throwable ex)
			{
				logger.error(ex);

				final PrintWriter writer = new PrintWriter(os);
				writer.write(42);
				// An OutOfMemoryError gets the same fixed memory message as in main.
				if ((ex instanceof OutOfMemoryError))
				{
					writer.println(
						"GeoAnalytics Plus has memory problem, please increase the memory in the geoAnalyticMemory setting in the config file");
				}
				else
				{
					writer.println(ex.getMessage());
				}
				writer.flush();
				try
				{
					clientSocket.close();
				}
				catch (IOException ioe)
				{
					logger.error("Could not close connection.", ioe);
					ioe.printStackTrace();
				}
			}
		}
	}
}
