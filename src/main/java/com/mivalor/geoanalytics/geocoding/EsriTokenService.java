/*
 * Fetches OAuth client-credentials access tokens from the ArcGIS token endpoint and caches them in
 * a static map, keyed by client id and secret. getToken is synchronized, so cache checks and
 * refreshes run one at a time. A missing or expired entry triggers a blocking request. Network and
 * JSON parsing failures are logged and rethrown as the unchecked QueryException.
 */
package com.mivalor.geoanalytics.geocoding;

import com.mivalor.geoanalytics.operations.QueryException;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.HashMap;

import org.apache.log4j.Logger;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public final class EsriTokenService
{
	private static HashMap tokenCache;
	private final static Logger logger = Logger.getLogger("com.mivalor.geoanalytics.geocoding.EsriTokenService");

	static {
		EsriTokenService.tokenCache = new HashMap();
	}

	public static synchronized String getToken(String clientId, String clientSecret)
	{
		final String cacheKey = clientId + ':' + clientSecret;
		AccessToken token = (AccessToken) EsriTokenService.tokenCache.get(cacheKey);

		// The cache is updated only after a successful request. If requestToken throws, the old
		// entry stays in place.
		if (token == null ||  token.expiresAt < System.currentTimeMillis())
		{
			token = requestToken(clientId, clientSecret);
			EsriTokenService.tokenCache.put(cacheKey, token);
		}

		return token.token;
	}
	
	private static AccessToken requestToken(String clientId, String clientSecret)
	{
		URL url = null;
		
		try
		{
			url = new URL("https://www.arcgis.com/sharing/oauth2/token?grant_type=client_credentials&f=json&client_id=" + clientId + "&client_secret=" + clientSecret);
			final InputStream in = url.openStream();
			final JSONParser parser = new JSONParser();
			final JSONObject json = (JSONObject) parser.parse(new InputStreamReader(in, "UTF-8"));
			final AccessToken token = new AccessToken();

			token.token = (String) json.get("access_token");
			// The server lifetime in seconds, minus 10, is converted to milliseconds. For example,
			// expires_in 7200 gives an expiry 7,190,000 ms from now, so the token is renewed 10 s
			// early.
			token.expiresAt = System.currentTimeMillis() + ((((Number) json.get("expires_in")).intValue() - 10) * 1000);

			return token;
		}
		catch (IOException e)
		{
			final String msg = "Could not contact ESRI token service at https://www.arcgis.com/sharing/oauth2/token?grant_type=client_credentials&f=json&";
			logger.error(msg, e);
			throw new QueryException(msg, e);
		}
		catch (ParseException e)
		{
			final String msg = "Could not parse value from ESRI token service.";
			logger.error(msg, e);
			throw new QueryException(msg, e);			
		}
	}
}
