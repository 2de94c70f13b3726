/*
 * Sends batched geocoding and reverse-geocoding requests as XML to an HTTP service, then turns the
 * reply into parallel result lists. writeMetadata must run before writeNumericTable: it builds one
 * filter string per input row into requestFilters and sets wordBased, and writeNumericTable reads
 * both to build its requestset. writeTable builds its requestset from points instead. Both post
 * through fetchDocument and postRequest. The parse methods then walk each location node and call
 * parseItemFields, which appends one entry to each of six component lists per location, so every
 * output list stays aligned by index.
 */
package com.mivalor.geoanalytics.geocoding;

import app.config.xml.ConfigException;
import app.config.xml.ConfigNode;
import app.config.xml.ConfigParseException;
import app.config.xml.XmlConfig;

import com.mivalor.geoanalytics.data.RequestContext;
import com.mivalor.geoanalytics.datasource.crs.GeoDistance;
import com.mivalor.geoanalytics.operations.QueryException;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.log4j.Logger;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.Point;
import org.locationtech.jts.geom.PrecisionModel;

/**
 * Connector for the GeoCode integration server.
 *
 */
public final class GeoCodeQlikConnector extends ResultWriter {

  private final String serviceUrl;
  private final String scheme;
  private final RequestContext credentials;
  /**
   * Set by writeMetadata and read by writeNumericTable, which adds the wordBased attribute to the
   * request only when this is true.
   */
  private boolean wordBased = false;
  /**
   * Stays null until writeMetadata runs. writeNumericTable reads its length and entries without a
   * check, so it fails if called first.
   */
  private String[] requestFilters;

  /* Separate PrecisionModel with float format for geo-output */
  private GeometryFactory geometryFactory = new GeometryFactory(
      new PrecisionModel(PrecisionModel.FLOATING),
      4326);

  private final static Logger logger = Logger.getLogger(
      "com.mivalor.geoanalytics.geocoding.GeoCodeQlikConnector");

  /**
   * The credentials supply the request key written into each requestset and the optional
   * forwarding headers sent in postRequest.
   */
  public GeoCodeQlikConnector(String serviceUrl, String scheme,
      RequestContext credentials) {

    this.serviceUrl = serviceUrl;
    this.scheme = scheme;
    this.credentials = credentials;
  }

  /**
   * Turns every failure into a QueryException, so callers handle a single exception type for HTTP,
   * I/O and parse errors.
   */
  private XmlConfig fetchDocument(String requestBody) {
    XmlConfig doc;
    try {
      HttpURLConnection conn = postRequest(requestBody);

      int responseCode;
      // Any status other than 200 is rejected before the body is read. For example, a 503 reply
      // produces a message ending in "503, " followed by the server's reason text.
      if ((responseCode = conn.getResponseCode()) != 200) {
        String responseMsg = conn.getResponseMessage();
        throw new QueryException(
            "The GeoCode server responded with error: " + responseCode + ", " +
                responseMsg);
      }
      // The response stream is parsed directly into an XmlConfig, and ConfigParseException from
      // malformed XML is caught below.
      doc = new XmlConfig(conn.getInputStream(), null);
    } catch (IOException e) {
      throw new QueryException("Could not contact GeoCode service.", e);
    } catch (ConfigParseException e) {
      throw new QueryException("Could not parse result from GeoCode service.",
          e);
    }
    return doc;
  }

  private HttpURLConnection postRequest(String requestBody) throws IOException {

    URL url;
    url = new URL(serviceUrl);
    HttpURLConnection conn = (HttpURLConnection) url.openConnection();

    // setDoOutput must be enabled before getOutputStream is called, otherwise the POST body cannot
    // be written.
    conn.setDoOutput(true);
    conn.setRequestMethod("POST");
    conn.setRequestProperty("Content-Type", "application/xhtml+xml");
    // Set originating IP in request header.
    if (credentials.getForwardedFor() != null) {
      conn.setRequestProperty("X-Forwarded-For", credentials.getForwardedFor());
    }
    if (credentials.getReferer() != null) {
      conn.setRequestProperty("Referer", credentials.getReferer());
    }
    OutputStream output = conn.getOutputStream();
    // Closing the writer also closes the connection's output stream, which completes the body
    // before fetchDocument asks for the response code.
    try (OutputStreamWriter writer =
        new OutputStreamWriter(output, StandardCharsets.UTF_8)) {
      writer.write(requestBody);
      writer.flush();
    }
    return conn;
  }

  /**
   * Store the request filter for each row. A word-based search is used when
   * only address and optionally country are given, otherwise each field is
   * tagged with its locator type.
   */
  @Override
  public final void writeMetadata(int rows, String address[], String country[], String state[], String city[], String zip[], String street[], String houseNumber[], String defaultCountry) {

    //  Word-based request when only address (and country) are given
    wordBased = address != null
        && street == null
        && houseNumber == null
        && zip == null
        && city == null
        && state == null;

    // Allocates one filter per row, so every address-part array that is not null must hold at
    // least rows entries.
    requestFilters = new String[rows];
    for (int i = 0; i < rows; i++) {
      // Format filter argument from address parts
      String filter = "";
      // Example: address " Main St 5 " and country "SE" give "Main St 5,SE". When the address has
      // no letters or digits, only "SE" is sent.
      if (wordBased) {
        // For word-based requests we use only address and country input
        if (address[i] != null && hasAlphanumeric(address[i])) {
          filter = address[i].trim();
        }
        if (country != null && hasAlphanumeric(country[i])) {
          filter =
              filter.isEmpty() ? country[i].trim() : (filter + "," + country[i].trim());
        }
      } else {
        // Otherwise build the structured form
        filter = appendField(filter, address, i, null);
        // Each field gets a locator type appended which hints to GeoCode
        // what the field contains. Comma separates address fields.
        filter =
            appendField(filter, country, i, "|1111");
        // The address goes first with no tag, and each later part gets its code suffix. For
        // example, address "Hotel X", country "SE" and city "Lund" give "Hotel
        // X,SE|1111,Lund|3136|1119|1120|7379".
        filter =
            appendField(filter, state, i, "|1112");
        filter =
            appendField(filter, city, i,
                        "|3136|1119|1120|7379");
        filter =
            appendField(filter, zip, i, "|3136");

        // When both street and house number are non-blank, they form one entry. For example,
        // "Storgatan" and "3" give "Storgatan 3|4110".
        if (street != null && houseNumber != null && street[i] != null && houseNumber[i] != null
            && !street[i].trim().isEmpty() && !houseNumber[i].trim().isEmpty()) {
          if (!filter.isEmpty()) {
            filter = filter + ',';
          }
          // Street and house number are sent together, separated by a space.
          filter = filter + street[i].trim() + ' ' + houseNumber[i].trim() + "|4110";
        } else {
          // Try appending each field separately
          filter =
              appendField(filter, street, i, "|4110");
          filter =
              appendField(filter, houseNumber, i, "|4110");
        }
      }
      // A row with no usable parts stores "", and writeNumericTable leaves such rows out of the
      // request.
      requestFilters[i] = filter;
    }
  }

  /**
   * Append field to filter if present and alphanumeric.
   *
   * @param filter current filter string
   * @param field array with fields
   * @param row row index
   * @param appendType hint for GeoCode regarding what the field represents
   * @return new filter string
   */
  private static String appendField(String filter, String[] field, int row,
      String appendType) {
    // Parts without any alphanumeric character are skipped, so the filter never gains empty
    // entries or doubled commas.
    if (field != null && hasAlphanumeric(field[row])) {
      if (!filter.isEmpty()) {
        filter = filter + ',';
      }
      filter = filter + field[row].trim();
      if (appendType != null) {
        filter = filter + appendType;
      }
    }
    return filter;
  }

  /**
   * Extract the distinct item fields.
   */
  private static void parseItemFields(ConfigNode location,
      ArrayList<String> countryCode,
      ArrayList<String> postalCode, ArrayList<String> city,
      ArrayList<String> state, ArrayList<String> street,
      ArrayList<String> houseNumber) {

    // Every component starts as "", so a location that lacks a given item still adds "" to that
    // list, and all six lists keep the same length.
    String countryCode_ = "";
    String postalCode_ = "";
    String city_ = "";
    String state_ = "";
    String street_ = "";
    String houseNumber_ = "";

    ConfigNode items;
    if ((items = location.getChild("items")) != null) {
      for (ConfigNode item : items.getChildrenNamed("item")) {
        String typeStr = item.getStringOr("type", "");
        String subtypeStr = item.getStringOr("subtype", "");
        String name;
        // Items with an empty name are ignored whatever their type.
        if (!(name = item.getStringOr("name", "")).isEmpty()) {
          // When the same type appears more than once, the later item overwrites the earlier one.
          // The exception is the 1119/1120/7379 group, which keeps the first.
          switch (typeStr) {
            case "1111":
              if ("code".equals(subtypeStr)) {
                countryCode_ = name;
              }
              break;
            case "1112":
              if ("code".equals(subtypeStr)) {
                state_ = name;
              }
              break;
            case "1119":
            case "1120":
            case "7379":
              if (city_.isEmpty()) {
                /* Keep the first match of these types. */
                city_ = name;
              }
              break;
            case "3136":
              // A 3136 item with subtype "codename" sets the city even when a 1119/1120/7379 item
              // already did. Any other 3136 item becomes the postal code.
              if ("codename".equals(subtypeStr)) {
                city_ = name;
              } else {
                postalCode_ = name;
              }
              break;
            case "10000":
              houseNumber_ = name;
              break;
            case "4110":
              // Only 4110 items with an empty subtype are taken as the street.
              if (subtypeStr != null && subtypeStr.isEmpty()) {
                street_ = name;
              }
              break;
            default:
              break;
          }
        }
      }
    }
    // Adds exactly one value to each list per call, which keeps index i in every list pointing to
    // the same location.
    countryCode.add(countryCode_);
    postalCode.add(postalCode_);
    city.add(city_);
    state.add(state_);
    street.add(street_);
    houseNumber.add(houseNumber_);
  }

  @Override
  public final void writeNumericTable(String ids[], double acceptanceRate,
      String language,
      ArrayList<Double> acceptanceLevel,
      ArrayList<String> standardAddresses, ArrayList<Point> points,
      ArrayList<String> joinFields,
      ArrayList<String> countryCode, ArrayList<String> postalCode,
      ArrayList<String> city, ArrayList<String> state, ArrayList<String> street,
      ArrayList<String> houseNumber) {

    /*
     * Build request document
     */
    StringBuilder builder = new StringBuilder();
    // When wordBased is true, the appended text closes the key attribute and opens
    // wordBased="true". The trailing quote added next closes whichever attribute came last.
    builder.append("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n")
        .append("<requestset scheme=\"").append(scheme).append("\" key=\"")
        .append(credentials.getKey()).append(wordBased
            ? "\" wordBased=\"true" : "")
        .append("\" replyExtent=\"L\">\n");

    /*
     * Skip rows without a filter or without a usable id.
     */
    for (int i = 0; i < requestFilters.length; i++) {
      // ids is indexed by filter row, so it must be at least as long as requestFilters. Rows with
      // an empty filter, an empty id or the id "-" are not sent.
      if (requestFilters[i].isEmpty() || ids[i].isEmpty() ||
          "-".equals(ids[i])) {
        continue;
      }
      // XML escaping keeps quotes, ampersands and angle brackets in the filter or id from breaking
      // out of the attribute value.
      String address = StringEscapeUtils.escapeXml10(requestFilters[i]);
      String id = StringEscapeUtils.escapeXml10(ids[i]);

      builder.append("<request address=\"").append(address)
          .append("\" locationId=\"").append(id).append("\"/>\n");
    }
    builder.append("</requestset>");

    XmlConfig doc = fetchDocument(builder.toString());
    parseAddressResults(
        doc, acceptanceRate, acceptanceLevel, standardAddresses,
        points, joinFields, countryCode, postalCode, city, state, street,
        houseNumber);
  }

  private void parseAddressResults(XmlConfig document, double acceptanceRate,
      ArrayList<Double> acceptanceLevel,
      ArrayList<String> standardAddresses, ArrayList<Point> points,
      List<String> joinFields,
      ArrayList<String> countryCode, ArrayList<String> postalCode,
      ArrayList<String> city, ArrayList<String> state, ArrayList<String> street,
      ArrayList<String> houseNumber) {
    try {
      ConfigNode[] locations = document.getChildrenNamed("location");
      for (ConfigNode location : locations) {

        /* Filter on acceptance rate */
        double acceptance = Double.parseDouble(location.getString("similarity"));
        // Drops weak matches. For example, with acceptanceRate 0.8, a location with similarity
        // 0.75 is skipped and adds nothing to any list.
        if (acceptance < acceptanceRate) {
          continue;
        }
        // All lists are appended in the same iteration. joinFields receives the reply's
        // locationId, which links each result back to the id sent for its input row.
        standardAddresses.add(location.getString("address"));
        acceptanceLevel.add(acceptance);
        parseItemFields(location, countryCode, postalCode, city, state, street,
            houseNumber);
        points.add(toPoint(location.getString("x"), location.getString("y")));
        joinFields.add(location.getString("locationId"));
      }
    } catch (ConfigException e) {
      logger.error("Could not parse result from GeoCode service.", e);
      throw new QueryException("Could not parse result from GeoCode service.",
          e);
    }
  }

  /**
   * Parses the service's x and y strings into a Point built by the floating-precision factory,
   * which tags it with SRID 4326.
   */
  private Point toPoint(String x, String y) {
    Double posX = Double.parseDouble(x);
    Double posY = Double.parseDouble(y);
    return geometryFactory.createPoint(new Coordinate(posX, posY));
  }

  @Override
  public final void writeTable(String[] joinFields, List points,
      String language,
      ArrayList<String> joinFieldsResponse, ArrayList<String> addresses,
      ArrayList<Point> pointsResponse, ArrayList<String> countryCode,
      ArrayList<String> postalCode, ArrayList<String> city, ArrayList<String> state,
      ArrayList<String> street, ArrayList<String> houseNumber,
      ArrayList<Double> offsets) {

    StringBuilder builder = new StringBuilder();
    builder.append("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n")
        .append("<requestset scheme=\"").append(scheme).append("\" key=\"")
        .append(credentials.getKey()).append("\" replyExtent=\"L\">\n");

    // The loop is driven by points.size(), so joinFields must have at least as many entries as
    // points has elements.
    for (int i = 0; i < points.size(); i++) {
      Point p = (Point) points.get(i);
      String joinField = StringEscapeUtils.escapeXml10(joinFields[i]);
      // The coordinates are written in Java's double string form. For example, a point at (12.5,
      // 55.7) yields x="12.5" y="55.7".
      double xLow = p.getCoordinate().x;
      double yLow = p.getCoordinate().y;
      builder.append("<request x=\"").append(xLow).append("\" y=\"").append(yLow)
          .append("\" locationId=\"").append(joinField).append("\"/>\n");
    }
    builder.append("</requestset>");

    /* Perform request */
    XmlConfig doc = fetchDocument(builder.toString());

    parseReverseResults(doc, joinFields, points, joinFieldsResponse,
        addresses, pointsResponse, countryCode,
        postalCode, city, state, street, houseNumber, offsets);
  }

  private void parseReverseResults(XmlConfig document, String[] joinFields,
      List<Point> orPoints,
      ArrayList<String> joinFieldsResponse, ArrayList<String> addresses,
      ArrayList<Point> points,
      ArrayList<String> countryCode, ArrayList<String> postalCode,
      ArrayList<String> city, ArrayList<String> state, ArrayList<String> street,
      ArrayList<String> houseNumber, ArrayList<Double> offsets) {
    try {
      ConfigNode[] locations = document.getChildrenNamed("location");
      String joinField;
      int index = 0;
      // An empty joinFields array starts the scan with "", which no non-empty locationId can
      // match.
      joinField = joinFields.length > 0 ? joinFields[index] : "";

      for (ConfigNode location : locations) {
        // The scan moves forward through joinFields until it finds this location's locationId, and
        // it never moves back. This matching therefore depends on replies arriving in request
        // order, and when nothing matches it stops at the last entry.
        while ((!joinField.equals(location.getStringOr("locationId", "")))) {
          if (index < joinFields.length - 1) {
            joinField = joinFields[++index];
          } else {
            break;
          }
        }
        /* Post-offset calculation */
        Point inp = orPoints.get(index);
        // The offset is the distance between the input point at the matched index and the point
        // the service returned for it.
        Point resPoint = toPoint(location.getString("x"), location.getString("y"));
        double offset =
            GeoDistance.distance(
            inp.getX(), inp.getY(), resPoint.getX(), resPoint.getY());

        // Records the id the scan ended on. Right after this, joinField is set to "NaN", so the
        // next location must match again through the scan.
        joinFieldsResponse.add(joinField);
        addresses.add(location.getString("address"));
        parseItemFields(location, countryCode, postalCode, city, state, street,
            houseNumber);
        points.add(resPoint);
        offsets.add(offset);
        /* Don't use input id for multiple results from same location */
        joinField = "NaN";
      }
    } catch (ConfigException e) {
      // Logs the parse failure and then rethrows it as a QueryException, as fetchDocument does.
      logger.error("Could not parse result from GeoCode service.", e);
      throw new QueryException("Could not parse result from GeoCode service.",
          e);
    }
  }
}
