package com.mivalor.geoanalytics.datasource;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.mivalor.http.CredentialEncoder;
import org.json.simple.JSONArray;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.LineString;
import org.locationtech.jts.geom.LinearRing;
import org.locationtech.jts.geom.MultiLineString;
import org.locationtech.jts.geom.MultiPolygon;
import org.locationtech.jts.geom.Point;
import org.locationtech.jts.geom.Polygon;

/**
 * Static helper methods for advanced file and URLConnection handling.
 */
public final class SourceUtils {
  /**
   * Matches user:password between // and @; group 1 holds the pair without the separators.
   */
  private static final Pattern credentialsPattern = Pattern.compile("//([^:]+:[^@]+)@");

  /** Bytes values taken for skipping byte order marker when reading files with UTF-8 encoding. */
  private static byte[] UTF8_BOM = new byte[] {(byte) 0xef, (byte) 0xbb, (byte) 0xbf};

  /**
   * Only the exact name UTF-8 triggers the check, and the stream must support mark and reset. The
   * three bytes are consumed only when they equal the byte order mark. Otherwise, including a
   * stream shorter than three bytes, the stream is rewound.
   */
  public static void skipUtf8Bom(final InputStream inputStream, final String encoding) throws IOException {
    if ("UTF-8".equals(encoding)) {
      inputStream.mark(4);

      final byte[] bom = new byte[3];
      int index = 0;
      // read may return fewer bytes than asked, so this repeats until three bytes arrive or the
      // stream ends.
      while (index < bom.length) {
        final int read = inputStream.read(bom, index, bom.length - index);
        if (read < 0) {
          break;
        }
        index += read;
      }

      if (!Arrays.equals(UTF8_BOM, bom)) {
        inputStream.reset();
      }
    }
  }

  public static Point toPoint(final GeometryFactory geometryFactory, final Object array) {
    final JSONArray jsonArray = (JSONArray) array;
    return geometryFactory.createPoint(toCoordinate(jsonArray));
  }

  /**
   * A single line has numbers at its second level, e.g. [[0,0],[1,1]], and is wrapped into a
   * multi-line holding that one line.
   */
  public static MultiLineString toMultiLineString(final GeometryFactory geometryFactory, final Object multiPointArray) {
    JSONArray lines = (JSONArray) multiPointArray;
    // Some files contain single linestring geometries and some multilinestring, since these are
    // represented the same way in JSON, we can discover it by digging into some arrays. If we find
    // that we have a single line here then we create a new array with that one line and pretend that
    // this was a multiline in the first place.
    if (!lines.isEmpty() && lines.get(0) instanceof JSONArray && !((JSONArray) lines.get(0)).isEmpty() &&
        !(((JSONArray) lines.get(0)).get(0) instanceof JSONArray)) {
      lines = new JSONArray();
      lines.add(multiPointArray);
    }
    final LineString lineStringA[] = new LineString[lines.size()];

    for (int i = 0; i < lines.size(); i++) {
      final JSONArray currentLine = (JSONArray) lines.get(i);
      final LineString lineString = geometryFactory.createLineString(toCoordinates(currentLine));
      lineStringA[i] = lineString;
    }
    final MultiLineString line = geometryFactory.createMultiLineString(lineStringA);
    return line;
  }


  /**
   * Turns either a multi-polygon or a single polygon object into a MultiPolygon object. A single polygon
   * (an array one level less deep) becomes a MultiPolygon holding that one polygon.
   * @param geometryFactory the factory creating the geometries
   * @param multiPointArray a multi-polygon or polygon array
   * @return a MultiPolygon object, that contains multi or single polygons
   */
  public static MultiPolygon toMultiPolygon(final GeometryFactory geometryFactory, final Object multiPointArray) {
    // A single polygon has numbers at its third level, e.g. [[[0,0],[1,0],[1,1],[0,0]]], and is
    // wrapped into a multi-polygon holding that one polygon.
    JSONArray polygons = (JSONArray) multiPointArray;
    // Some files contain single polygon geometries and some multipolygon, since these are
    // represented the same way in JSON, we can discover it by digging into some arrays. If we find
    // that we have a single polygon here then we create a new array with that one polygon and pretend that
    // this was a multipolygon in the first place.
    if (!polygons.isEmpty() && polygons.get(0) instanceof JSONArray && !((JSONArray) polygons.get(0)).isEmpty() &&
        (((JSONArray) polygons.get(0)).get(0) instanceof JSONArray &&
        !((JSONArray) ((JSONArray) polygons.get(0)).get(0)).isEmpty() &&
        !(((JSONArray) ((JSONArray) polygons.get(0)).get(0)).get(0) instanceof JSONArray))) {
      polygons = new JSONArray();
      polygons.add(multiPointArray);
    }
    final Polygon polygonA[] = new Polygon[polygons.size()];

    for (int i = 0; i < polygons.size(); i++) {
      final JSONArray currentPolygon = (JSONArray) polygons.get(i);
      LinearRing shell = null;
      // The first ring is the shell and every later ring a hole, so n rings give n - 1 holes. An
      // empty polygon array leaves the shell null.
      LinearRing[] holes = new LinearRing[Math.max(0, currentPolygon.size() - 1)];

      for (int j = 0; j < currentPolygon.size(); j++) {
        // JTS rejects a non-empty ring that is not closed or has fewer than four points.
        final LinearRing ring = geometryFactory.createLinearRing(toCoordinates((JSONArray) currentPolygon.get(j)));
        if (shell == null) {
          shell = ring;
        } else {
          holes[j - 1] = ring;
        }
      }
      polygonA[i] = geometryFactory.createPolygon(shell, holes);
    }
    final MultiPolygon polygon = geometryFactory.createMultiPolygon(polygonA);
    return polygon;
  }

  /**
   * Only the first two numbers are used, as x and y; any further value such as altitude is
   * dropped.
   */
  private static Coordinate toCoordinate(final JSONArray jsonArray) {
    final double x = ((Number) jsonArray.get(0)).doubleValue();
    final double y = ((Number) jsonArray.get(1)).doubleValue();

    return new Coordinate(x, y);
  }

  private static Coordinate[] toCoordinates(final JSONArray array) {
    final Coordinate[] coordinates = new Coordinate[array.size()];
    for (int i = 0; i < array.size(); i++) {
      coordinates[i] = toCoordinate((JSONArray) array.get(i));
    }
    return coordinates;
  }

  /**
   * Opens a connection to the URL. HTTP and HTTPS URLs follow redirects and have
   * credentials in the URL sent as a Basic authorization header.
   */
  static URLConnection openConnection(final String url) throws IOException {
    // new URL rejects a malformed url before anything is opened. Only http and https get redirect
    // and credential handling.
    final URL u = new URL(url);
    switch (u.getProtocol()) {
      case "http":
      case "https":
        return openWithRedirects(url, 0);

      default:
        return new URL(url).openConnection();
    }
  }

  private static URLConnection openWithRedirects(String url, int recursionLevel) throws IOException {
    final Matcher credentialsUrl = credentialsPattern.matcher(url);
    // Level 0 is the first request, so at most 20 redirects are followed before this throws.
    if (recursionLevel > 20) {
      throw new RuntimeException("Too many redirects.");
    }

    final HttpURLConnection conn;
    if (credentialsUrl.find()) {
      // Credentials in the URL are moved into a Basic authorization header.
      conn = (HttpURLConnection) new URL(credentialsUrl.replaceFirst("//")).openConnection();
      conn.setRequestProperty("Authorization", "Basic " + CredentialEncoder.getInstance().encode(credentialsUrl.group(1)));
    } else {
      conn = (HttpURLConnection) new URL(url).openConnection();
    }

    // getResponseCode sends the request. Java's own redirect following does not switch between
    // http and https, so 301, 302 and 303 are followed here. Each redirect opens a new request to
    // the Location header, which is checked for credentials again. Every other status, errors
    // included, returns the connection as is.
    switch (conn.getResponseCode()) {
      case HttpURLConnection.HTTP_MOVED_TEMP:
      case HttpURLConnection.HTTP_MOVED_PERM:
      case HttpURLConnection.HTTP_SEE_OTHER:
        url = conn.getHeaderField("Location");
        return openWithRedirects(url, recursionLevel + 1);

      case HttpURLConnection.HTTP_OK:
      default:
        return conn;
    }
  }
}
