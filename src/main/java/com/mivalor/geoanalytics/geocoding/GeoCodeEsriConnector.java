/*
 * Turns addresses into coordinates and coordinates into addresses by calling a GeocodeServer REST
 * service, appending results to parallel lists that the caller supplies. writeMetadata must run
 * before writeNumericTable, because it builds the one JSON record string per input row that
 * writeNumericTable posts to geocodeAddresses in batches. parseCandidates then maps each scored
 * candidate back to a pickList entry through its ResultID. writeTable sends one reverseGeocode GET
 * per point instead. Both write paths fetch one token per call and report the number of rows they
 * wrote to the usage tracker, if there is one.
 */
package com.mivalor.geoanalytics.geocoding;

import com.mivalor.geoanalytics.data.Authorizer;
import com.mivalor.geoanalytics.data.RequestContext;
import com.mivalor.geoanalytics.datasource.crs.GeoDistance;
import com.mivalor.geoanalytics.operations.QueryException;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.Point;
import org.locationtech.jts.geom.PrecisionModel;

public final class GeoCodeEsriConnector extends ResultWriter
{
	private static final Logger logger = Logger.getLogger(GeoCodeEsriConnector.class.getName());
	private final String token; 
	/**
	 * Every result point gets SRID 4326 and floating precision, whatever coordinates the service
	 * returns.
	 */
	private GeometryFactory geometryFactory = new GeometryFactory(new PrecisionModel(PrecisionModel.FLOATING), 4326);
	private final String referer;
	private final int maxRecords;
	private final String serviceUrl;
	/**
	 * Holds one JSON record per input row, set by writeMetadata; its indexes line up with pickList
	 * in writeNumericTable, and it stays null until writeMetadata has run.
	 */
	private String[] records;
	/**
	 * When set, this is sent as a request parameter, and writeMetadata leaves the country out of
	 * every record.
	 */
	private String sourceCountry;
	/**
	 * Overwritten by each write call and used when country codes are turned into names.
	 */
	private String language = null;
	
	private final RequestContext quota;
	private final Authorizer usageTracker;
	
	public GeoCodeEsriConnector(String serviceUrl, String token, String referer, int maxRecords, RequestContext quota, Authorizer usageTracker)
	{
		// A zero or negative batch size falls back to 200 records per POST.
		this.maxRecords = maxRecords > 0 ? maxRecords : 200;
		this.serviceUrl =
				serviceUrl == null || serviceUrl.length()==0
				? "https://geocode.arcgis.com/arcgis/rest/services/World/GeocodeServer"
				: serviceUrl;
		this.token = token;
		this.referer = referer;
		this.usageTracker = usageTracker;
		this.quota = quota;
	}

	@Override
	public void writeTable(
			String[] inAddresses, List locations, String lang,
			ArrayList<String> inAddressesOut1, ArrayList<String> address, ArrayList<Point> locOut, ArrayList<String> countryCode,
			ArrayList<String> postal, ArrayList<String> city, ArrayList<String> state, ArrayList<String> street,
			ArrayList<String> houseNo, ArrayList<Double> distance)
	{
		this.language = lang;
		// Fetched once per call; every request in the loop reuses the same token.
		final String esriToken = EsriTokenService.getToken(token, referer);
		final int numAddresses = inAddresses.length;

		for (int i=0; i<numAddresses; i++)
		{
			// locations must hold a Point at each index below inAddresses.length; the point's x
			// and y are sent as the location parameter in that order.
			Point pt = (Point) locations.get(i);
			String txtQuery = new StringBuilder("f=json")
					.append("&location=").append(pt.getX()).append(',').append(pt.getY())
					.toString();
			if (lang != null && lang.length()>0)
				txtQuery += "&langCode=" + lang;
			txtQuery += "&token=" + esriToken + "&forStorage=true&featureTypes=StreetAddress,PointAddress,Postal,Locality";
			Object reverseResult = getReverseResult(txtQuery);

			try
			{
				if (logger.isTraceEnabled())
					logger.trace(reverseResult);
				final JSONObject rev = (JSONObject) reverseResult;
				try
				{
					// A service error for one point only skips that point, so nothing is added to
					// any output list and the lists stay the same length as each other, but may be
					// shorter than inAddresses.
					checkError(rev);
				}
				catch (QueryException qe)
				{
					continue;
				}
				JSONObject obj = ((JSONObject) rev.get("location"));
				final Number x = (Number) obj.get("x");
				final Number y = (Number) obj.get("y");
				final Point resultPoint = geometryFactory.createPoint(new Coordinate(x.doubleValue(), y.doubleValue()));
				
				locOut.add(resultPoint);
				
				obj = ((JSONObject) rev.get("address"));
				final String country2ch = (String) obj.get("CountryCode");
				// The code "USA" is kept as it is; any other code becomes a country name in the
				// requested language.
				String countryName = "USA".equals(country2ch) ? country2ch : CountryData.toCountryName(country2ch, this.language);
				String addr = (String) obj.get("Match_addr");
				if (addr.length()==0)
					addr = (String) obj.get("ShortLabel");
				address.add(addr+", "+countryName);
				countryCode.add(CountryData.toIso2Name(country2ch));
				postal.add((String) obj.get("Postal"));
				city.add((String) obj.get("City"));
				String stateVal = (String) obj.get("RegionAbbr");
				// RegionAbbr is preferred; Region is used when the abbreviation is null or empty.
				if (stateVal==null || stateVal.length()==0)
					stateVal = (String) obj.get("Region");
				state.add(stateVal);
				street.add(stripHouseNumber(obj, false));
				houseNo.add((String) obj.get("AddNum"));
				
				// Records how far the matched point lies from the queried point, as computed by
				// GeoDistance.
				distance.add(GeoDistance.distance(pt.getX(),pt.getY(),resultPoint.getX(),resultPoint.getY()));
				inAddressesOut1.add(inAddresses[i]);
			}
			catch (ClassCastException cce)
			{
				// A ClassCastException means the response did not have the expected shape; usage
				// is reported as zero and the whole call fails, even if earlier points succeeded.
				logger.warn("Could not parse result from GeoCode service.", cce);
				if (usageTracker != null)
					usageTracker.applyLimit("geoanalytics:geocoding:esri", quota, 0);
				throw new QueryException("Could not parse result from GeoCode service.", cce);
			}
		}
		// The count charged is the number of points that produced a row.
		if (usageTracker != null)
			usageTracker.applyLimit("geoanalytics:geocoding:esri", quota, inAddressesOut1.size());
	}

	
	/**
	 * Throws QueryException carrying only the service message when the response has an "error"
	 * object; the code and first detail go to the trace log only, shown as null or "" when absent.
	 */
	private static void checkError(JSONObject rev)
	{
		final JSONObject errObj = (JSONObject) rev.get("error");
		if (errObj != null)
		{
			String msg = (String) errObj.get("message");
			Number number = (Number) errObj.get("code");
			Integer code = number==null ? null : number.intValue();
			JSONArray details = (JSONArray) errObj.get("details");
			String detail = details!=null && details.size()>0 ? (String) details.get(0) : "";
			logger.trace("Getting data from geocode server failed. "+msg +" code="+code+" details="+detail);
			throw new QueryException("Getting data from geocode server failed. "+msg);
		}
	}
	
	
	private Object getReverseResult(String txtQuery)
	{
		final String url = serviceUrl + "/reverseGeocode?" + txtQuery;
		// the access token is masked in the log
		logger.trace(url.replaceAll("([?&]token=)[^&]*", "$1***"));
		final JSONParser jsonP = new JSONParser();
		// try-with-resources closes the stream on every path; I/O and JSON errors are rethrown as
		// QueryException.
		try(final InputStreamReader r = new InputStreamReader(new URL(url).openStream(), "UTF-8"))
		{
			return jsonP.parse(r);
		}
		catch (IOException ioe)
		{
			throw new QueryException("GeoCode service communication failure.", ioe);
		}
		catch (ParseException pe)
		{
			throw new QueryException("Could not parse result from GeoCode service.", pe);
		}
	}
	
	
	@Override
	public void writeNumericTable(
			String[] pickList, double threshold, String lang,
			ArrayList<Double> score, ArrayList<String> matchAddress, ArrayList<Point> location, ArrayList<String> inAddressesOut1, ArrayList<String> countryCode,
			ArrayList<String> postal, ArrayList<String> city, ArrayList<String> state, ArrayList<String> street,
			ArrayList<String> houseNo)
	{
		this.language = lang;
		final String esriToken = EsriTokenService.getToken(token, referer);
		
		// Splits the rows into batches of maxRecords; for example, 450 rows with maxRecords 200
		// gives [0,200), [200,400) and [400,450), three POSTs in all.
		for (int i=0; i<pickList.length; i+=this.maxRecords)
		{
			int max = Math.min(i+this.maxRecords, pickList.length);
			final StringBuilder addressRecords = new StringBuilder();
			addressRecords.append("{\"records\":[");
			boolean isFirst = true;
			for (int j=i; j<max; j++)
			{
				// Rows with an empty record, an empty pick entry or "-" are left out of the batch;
				// each record still keeps its global row index as OBJECTID.
				if (this.records[j].isEmpty() || pickList[j].isEmpty() || "-".equals(pickList[j])) // invalid address
					continue;
				if (!isFirst)
					addressRecords.append(',');
				else
					isFirst = false;
				addressRecords.append(this.records[j]);
			}
			addressRecords.append("]}");

			// Each batch is posted and parsed before the next one, and results from all batches
			// append to the same lists.
			final Object resp = postAndParse(addressRecords.toString(), esriToken, lang);
			parseCandidates(resp,
				pickList, threshold,
				score, matchAddress, location, inAddressesOut1, countryCode,
				postal, city, state, street,
				houseNo);
		}
		// Quota is charged once, with the total number of candidates accepted across all batches.
		if (usageTracker != null)
			usageTracker.applyLimit("geoanalytics:geocoding:esri", quota, inAddressesOut1.size());
	}
	
	private void parseCandidates(
			Object resp,
			String[] pickList, double threshold,
			ArrayList<Double> score, ArrayList<String> matchAddress, ArrayList<Point> location, List inAddressesOut1, ArrayList<String> countryCode,
			ArrayList<String> postal, ArrayList<String> city, ArrayList<String> state, ArrayList<String> street,
			ArrayList<String> houseNo)
	{
		try
		{
			if (logger.isTraceEnabled())
				logger.trace(resp);
			JSONObject obj = (JSONObject) resp;
			checkError(obj);
			JSONArray locArray = (JSONArray) obj.get("locations");
			int numItems = locArray.size();
			for (int i=0; i<numItems; i++)
			{
				obj = (JSONObject) locArray.get(i);
				// The score is divided by 100 so that threshold is compared on a 0–1 scale; for
				// example, a score of 87 becomes 0.87 and is skipped when threshold is 0.9, adding
				// nothing to any list.
				final double resScore = ((Number) obj.get("score")).doubleValue() / 100.0;
				if (resScore < threshold)
					continue;
				score.add(resScore);
				final JSONObject loc = ((JSONObject) obj.get("location"));
				final Number x = (Number) loc.get("x");
				final Number y = (Number) loc.get("y");
				location.add(geometryFactory.createPoint(new Coordinate(x.doubleValue(), y.doubleValue())));
				
				obj = ((JSONObject) obj.get("attributes"));
				// Country is preferred; CountryCode is used when Country is missing.
				String country = (String) obj.get("Country");
				if (country == null)
					country = (String) obj.get("CountryCode");
				String countryName = "USA".equals(country) ? country : CountryData.toCountryName(country, this.language);
				String addr = (String) obj.get("Place_addr");
				// An empty Place_addr falls back to ShortLabel.
				if (addr.length()==0)
					addr = (String) obj.get("ShortLabel");
				matchAddress.add(addr+", "+countryName);
				countryCode.add(CountryData.toIso2Name(country));
				postal.add((String) obj.get("Postal"));
				city.add((String) obj.get("City"));
				String stateVal = (String) obj.get("RegionAbbr");
				if (stateVal==null || stateVal.length()==0)
					stateVal = (String) obj.get("Region");
				state.add(stateVal);
				street.add(stripHouseNumber(obj, true));
				houseNo.add((String) obj.get("AddNum"));
				Number resultId = (Number) obj.get("ResultID");
				// ResultID is used directly as an index into pickList to recover the input text
				// this candidate answers.
				inAddressesOut1.add(pickList[resultId.intValue()]);
			}
		}
		catch (ClassCastException cce)
		{
			// As in writeTable, an unexpected response shape reports zero usage and fails the
			// whole call.
			logger.warn("Could not parse result from GeoCode service.", cce);
			if (usageTracker != null)
				usageTracker.applyLimit("geoanalytics:geocoding:esri", quota, 0);
			throw new QueryException("Could not parse result from GeoCode service.", cce);
		}
	}
	
	/**
	 * Reads StAddr for batch results or Address for reverse results, then removes AddNum plus one
	 * space from the front or the end: "12 Main St" with AddNum "12" gives "Main St", and
	 * "Hauptstr 12" gives "Hauptstr"; otherwise the text is returned unchanged.
	 */
	private static String stripHouseNumber(JSONObject obj, boolean singleLine)
	{
		String stripped = (String) obj.get(singleLine ? "StAddr" : "Address");
		String addNum = (String) obj.get("AddNum");
		if (stripped.startsWith(addNum +" "))
			return stripped.substring(addNum.length()+1);
		else if (stripped.endsWith(" "+ addNum))
			return stripped.substring(0,stripped.length()-(addNum.length()+1));
		return stripped;
	}

	private Object postAndParse(String addressRecords, String esriToken, String language)
	{
		try
		{
			InputStream in0 = openGeocodeConnection(addressRecords, esriToken, language);
			// The stream is closed only after a successful parse; I/O and JSON errors become
			// QueryException.
			Object resp = new JSONParser().parse(new InputStreamReader(in0, "UTF-8"));
			in0.close();
			return resp;
		}
		catch (IOException ioe)
		{
			throw new QueryException("Could not contact GeoCode service.", ioe);
		}
		catch (ParseException pe)
		{
			throw new QueryException("Could not parse result from GeoCode service.", pe);	
		}
	}

	/**
	 * Posts a form-encoded body in which only the addresses value is URL-encoded; a non-200 status
	 * throws QueryException with the code and message, and the caller must close the returned
	 * stream.
	 */
	private InputStream openGeocodeConnection(String addressRecords, String esriToken, String langCode) throws IOException
	{
		final String url = serviceUrl + "/geocodeAddresses";
		logger.trace(url);
		logger.trace(addressRecords);
		
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		con.setDoOutput(true);
		con.setRequestMethod("POST");
		con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");

		OutputStream os = con.getOutputStream();
		try(OutputStreamWriter wr = new OutputStreamWriter(os, StandardCharsets.UTF_8))
		{
			String txtQuery = "f=json&token="+esriToken;
			if (this.sourceCountry != null)
				txtQuery += "&sourceCountry=" + sourceCountry;
			if (langCode != null && langCode.length()>0)
				txtQuery += "&langCode=" + langCode;
			txtQuery += "&addresses="+URLEncoder.encode(addressRecords, "UTF-8");
			wr.write(txtQuery);
			wr.flush();
		}
		final int httpResult = con.getResponseCode();
		if (httpResult != HttpURLConnection.HTTP_OK)
		{
			final String msg = con.getResponseMessage();
			throw new QueryException("The GeoCode server responded with error: "+httpResult+", "+msg);
		}
		return con.getInputStream();
	}
	

	/**
	 * Single-line mode is chosen when inAddresses is non-null; otherwise each part goes into its
	 * own named attribute.
	 */
	@Override
	public void writeMetadata(int nRecords, String[] inAddresses, String[] countries, String[] states, String[] cities, String[] postals, String[] streets, String[] houseNos, String sourceCountry)
	{
		this.records = new String[nRecords];
		final boolean singleLine = inAddresses != null;
		this.sourceCountry = sourceCountry;
		// Merges street and house number per row: "Main St" and "12" give "Main St 12"; if one is
		// null the other is used, and with no streets the house numbers are used alone.
		if (streets == null)
			streets =  houseNos;
		else if (houseNos != null)
		{
			String[] combined = new String[streets.length];
			for (int i=0; i<combined.length; i++)
				combined[i] = streets[i] == null ? houseNos[i] : houseNos[i] == null ? streets[i] : streets[i] + " " + houseNos[i];
			streets = combined;
		}
		if (countries != null)
		{
			// Country names are turned into codes; a null entry becomes "" and is later skipped
			// because it has no alphanumeric characters.
			String[] codes = new String[countries.length];
			for (int i=0; i<codes.length; i++)
			{
				if (countries[i] == null)
					codes[i] = "";
				else
					codes[i] = CountryData.toCountryCode(countries[i]);
			}
			countries = codes;
		}
		
		for (int i=0; i<nRecords; i++)
		{
			// OBJECTID is the global row index, so a record keeps its position even when
			// writeNumericTable skips neighbouring rows.
			StringBuilder tmp = new StringBuilder("{\"attributes\":{\"OBJECTID\":"+i);
			if (singleLine)
			{
				// Joins the non-blank parts with commas in a fixed order: input, street, postal,
				// city, state, then country unless sourceCountry is set. For example, this gives
				// "Main St 12,10115,Berlin".
				tmp.append(",\"SingleLine\":\"");
				boolean needComma = false;
				needComma = appendValue(inAddresses, i, tmp, needComma);
				needComma = appendValue(streets, i, tmp, needComma);
				needComma = appendValue(postals, i, tmp, needComma);
				needComma = appendValue(cities, i, tmp, needComma);
				needComma = appendValue(states, i, tmp, needComma);
				if (this.sourceCountry == null)
					needComma = appendValue(countries, i, tmp, needComma);
				tmp.append("\"");
			}
			else
			{
				appendField("address", streets, i, tmp);
				appendField("postal", postals, i, tmp);
				appendField("city", cities, i, tmp);
				appendField("region", states, i, tmp);
				if (this.sourceCountry == null)
					appendField("countryCode", countries, i, tmp);
			}
			tmp.append("}}");
			this.records[i] = tmp.toString();
		}
	}
	
	/**
	 * Adds nothing when the array is null, the entry is null or hasAlphanumeric rejects it, so
	 * blank parts never show up as empty fields.
	 */
	private void appendField(String feldName, String[] array, int pos, StringBuilder tmp)
	{
		if (array != null && array[pos] != null && hasAlphanumeric(array[pos]))
		{
			tmp.append(",\"");
			tmp.append(feldName);
			tmp.append("\":\"");
			tmp.append(sanitize(array[pos]));
			tmp.append("\"");
		}
	}

	/**
	 * Returns whether the next value needs a comma, so skipped values leave no doubled or leading
	 * commas.
	 */
	private boolean appendValue(String[] array, int pos, StringBuilder tmp, boolean needComma)
	{
		if (array == null || array[pos] == null || !hasAlphanumeric(array[pos]))
			return needComma;
		if (needComma)
			tmp.append(',');
		tmp.append(sanitize(array[pos]));
		return true;
	}
	
	/**
	 * Trims the value, turns double quotes into single quotes and doubles backslashes, so the
	 * value can sit inside a JSON string literal built by hand.
	 */
	private static String sanitize(String value)
	{
		return value.trim().replace('"', '\'').replace("\\", "\\\\");
	}
}
