/*
 * Stand-in for the outside services of the GeoAnalytics server, on one HTTP port of this machine:
 * - the licence service: it refuses every licence key;
 * - the location lookup and the IP lookup, answering from the small data files places.tsv and ipranges.tsv
 *   beside this file, in the formats that com.mivalor.geoanalytics.net.LocationClient and IpLookupClient read;
 * - the route service, a plain stand-in: a route is the straight line between its ends, its length the
 *   great-circle distance and its duration that length at a fixed speed for the transportation; a travel
 *   area is the circle that the cost reaches.
 *
 * Start: java -cp target/geoanalytics-1.3.jar standin.StandInServer <port>
 */
package standin;

import com.mivalor.geoanalytics.datasource.crs.GeoDistance;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public final class StandInServer {
    private static final List<String[]> PLACES = read("places.tsv");
    private static final List<String[]> IP_RANGES = read("ipranges.tsv");
    private static final double EARTH_RADIUS = 6371008.8;

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]));
    }

    /** Starts the stand-in services on the port of 127.0.0.1 (0 = any free port). */
    public static HttpServer start(int port) throws IOException {
        final HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 10);
        server.createContext("/ravegeo/access/openapi/isAllowedPlus",
                exchange -> reply(exchange, 200, "This licence service is a stand-in and refuses every licence key.&0\n"));
        server.createContext("/ravegeo/geoanalytics/location/lookupLocation", exchange -> reply(exchange, 200, lookupLocation(lines(exchange))));
        server.createContext("/ravegeo/geoanalytics/location/lookupip", exchange -> reply(exchange, 200, lookupIp(lines(exchange))));
        server.createContext("/ravegeo/route2/", exchange -> {
            try {
                reply(exchange, 200, route(exchange));
            } catch (Exception e) {
                reply(exchange, 400, "<Error message=\"" + e.getMessage() + "\"/>");
            }
        });
        server.start();
        return server;
    }

    static void reply(HttpExchange exchange, int status, String body) throws IOException {
        final byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static List<String[]> read(String resource) {
        final List<String[]> rows = new ArrayList<>();
        try (InputStream in = StandInServer.class.getResourceAsStream(resource)) {
            for (String line : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\n")) {
                if (!line.startsWith("#") && !line.isBlank()) {
                    rows.add(line.split("\t", -1));
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return rows;
    }

    private static List<String> lines(HttpExchange exchange) throws IOException {
        final List<String> lines = new ArrayList<>();
        final BufferedReader reader = new BufferedReader(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8));
        for (String line = reader.readLine(); line != null; line = reader.readLine()) {
            lines.add(line);
        }
        return lines;
    }

    /**
     * Body: service, suffix, types, countries, area|point, N, then N names "name[,adm2][,adm1][,country][:type]".
     * N = 0 exports every place of the types and countries.
     */
    static String lookupLocation(List<String> request) {
        final String suffix = request.get(1);
        final String types = request.get(2);
        final String countries = request.get(3);
        final boolean area = request.get(4).equals("area");
        final int count = Integer.parseInt(request.get(5).trim());
        final StringBuilder out = new StringBuilder("Name\tGeometry\tLocationName\tCountryIso2\tAdm1\tAdm2\tType\n");
        if (count == 0) {
            PLACES.stream().filter(p -> matches(p, types, countries, null, null, null, null, area))
                    .sorted(Comparator.comparing((String[] p) -> Integer.parseInt(p[6])).thenComparing(p -> p[1]))
                    .forEach(p -> out.append(row(p[0], p, area)));
            return out.toString();
        }
        for (String name : request.subList(6, 6 + count)) {
            String query = name + (suffix.isEmpty() || suffix.startsWith(",") || suffix.startsWith(":") ? suffix : "," + suffix);
            String type = null;
            if (query.indexOf(':') >= 0) {
                type = query.substring(query.indexOf(':') + 1).trim();
                query = query.substring(0, query.indexOf(':'));
            }
            final List<String> parts = new ArrayList<>();
            for (String part : query.split(",")) {
                parts.add(part.trim());
            }
            final String value = parts.remove(0);
            final String country = countries.isEmpty() && !parts.isEmpty() ? parts.remove(parts.size() - 1) : null;
            final String adm1 = parts.isEmpty() ? null : parts.remove(parts.size() - 1);
            final String adm2 = parts.isEmpty() ? null : parts.remove(parts.size() - 1);
            String[] best = null;
            boolean ambiguous = false;
            for (String[] p : PLACES) {
                if (!matches(p, types, countries, value, country, adm1, adm2, area) || (type != null && !typeMatches(p[2], type))) {
                    continue;
                }
                // The lowest priority wins; two places of that priority make the name ambiguous
                if (best == null || Integer.parseInt(p[6]) < Integer.parseInt(best[6])) {
                    best = p;
                    ambiguous = false;
                } else if (Integer.parseInt(p[6]) == Integer.parseInt(best[6])) {
                    ambiguous = true;
                }
            }
            if (best != null && !ambiguous) {
                out.append(row(name, best, area));
            }
        }
        return out.toString();
    }

    private static boolean matches(String[] p, String types, String countries, String name, String country,
                                   String adm1, String adm2, boolean area) {
        if (area && p[9].isEmpty()) {
            return false;
        }
        if (!types.isEmpty() && !List.of(types.split(",")).stream().anyMatch(t -> typeMatches(p[2], t.trim()))) {
            return false;
        }
        if (!countries.isEmpty() && !List.of(countries.toUpperCase(Locale.ROOT).split(",")).contains(p[3])) {
            return false;
        }
        if (name != null && !(name.endsWith("*") ? p[1].toLowerCase(Locale.ROOT).startsWith(name.substring(0, name.length() - 1).toLowerCase(Locale.ROOT))
                : p[1].equalsIgnoreCase(name))) {
            return false;
        }
        return (country == null || p[3].equalsIgnoreCase(country)) && (adm1 == null || p[4].equalsIgnoreCase(adm1))
                && (adm2 == null || p[5].equalsIgnoreCase(adm2));
    }

    private static boolean typeMatches(String type, String pattern) {
        return pattern.endsWith("*") ? type.startsWith(pattern.substring(0, pattern.length() - 1)) : type.equals(pattern);
    }

    private static String row(String key, String[] p, boolean area) {
        return key + "\t" + (area ? p[9] : "[" + p[7] + "," + p[8] + "]") + "\t" + p[1] + "\t" + p[3] + "\t" + p[4] + "\t" + p[5] + "\t" + p[2] + "\n";
    }

    /** Body: service, N, then N addresses. A row per address: ip, [lon,lat], city, country, admin1. */
    static String lookupIp(List<String> request) {
        final StringBuilder out = new StringBuilder();
        for (String ip : request.subList(2, 2 + Integer.parseInt(request.get(1).trim()))) {
            String[] found = null;
            for (String[] range : IP_RANGES) {
                if (ip.matches("\\d+\\.\\d+\\.\\d+\\.\\d+") && ipValue(ip) >= ipValue(range[0]) && ipValue(ip) <= ipValue(range[1])) {
                    found = range;
                }
            }
            out.append(ip).append('\t').append(found == null ? "\t\t\t" : "[" + found[2] + "," + found[3] + "]\t" + found[4] + "\t"
                    + found[5] + "\t" + found[6]).append('\n');
        }
        return out.toString();
    }

    private static long ipValue(String ip) {
        long value = 0;
        for (String part : ip.split("\\.")) {
            value = value * 256 + Integer.parseInt(part);
        }
        return value;
    }

    // Speed in meters per second of each transportation
    private static double speed(String transportation) {
        switch (transportation) {
            case "pedestrian": return 1.4;
            case "bike": return 5.0;
            case "truck": return 16.0;
            default: return 20.0;
        }
    }

    /** routes, travelAreas and distancematrix requests; "lat,lon" points, "lat lon" position lists. */
    private static String route(HttpExchange exchange) throws Exception {
        final String path = exchange.getRequestURI().getPath();
        final String operation = path.substring(path.lastIndexOf('/') + 1);
        final Element request = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(exchange.getRequestBody()).getDocumentElement();
        final double speed = speed(request.getAttribute("transportation"));
        final StringBuilder out = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Reply>\n");
        if (operation.equals("routes")) {
            out.append("<Routes>\n");
            for (Element r : elements(request, "RouteRequest")) {
                final double[] from = latLon(r.getAttribute("origin"));
                final double[] to = latLon(r.getAttribute("destination"));
                final double length = distance(from, to);
                out.append(String.format(Locale.US, "<Route routeId=\"%s\" length=\"%.1f\" duration=\"%.1f\" status=\"ok\"><LowResRoute posList=\"%s %s %s %s\"/></Route>\n",
                        r.getAttribute("routeId"), length, length / speed, from[0], from[1], to[0], to[1]));
            }
            out.append("</Routes>\n");
        } else if (operation.equals("travelAreas")) {
            out.append("<TravelAreas>\n");
            for (Element t : elements(request, "TravelAreaRequest")) {
                final double[] origin = latLon(t.getAttribute("origin"));
                final double cost = Double.parseDouble(t.getAttribute("cost"));
                final double radius = request.getAttribute("criteria").equals("fastest") ? cost * speed : cost;
                final StringBuilder border = new StringBuilder();
                for (int i = 0; i < 36; i++) {
                    final double angle = Math.toRadians(i * 10);
                    border.append(String.format(Locale.US, "%s%.6f %.6f", i == 0 ? "" : " ",
                            origin[0] + Math.toDegrees(radius * Math.sin(angle) / EARTH_RADIUS),
                            origin[1] + Math.toDegrees(radius * Math.cos(angle) / EARTH_RADIUS) / Math.cos(Math.toRadians(origin[0]))));
                }
                out.append(String.format(Locale.US, "<TravelArea id=\"%s\" origin=\"%s %s\" cost=\"%s\" status=\"ok\"><Border posList=\"%s\"/></TravelArea>\n",
                        t.getAttribute("originId"), origin[0], origin[1], t.getAttribute("cost"), border));
            }
            out.append("</TravelAreas>\n");
        } else if (operation.equals("distancematrix")) {
            out.append("<Routes>\n");
            final int max = Integer.parseInt(request.getAttribute("maxDestinations"));
            for (Element o : elements(request, "Origin")) {
                final double[] from = latLon(o.getAttribute("origin"));
                final List<Element> destinations = elements(request, "Destination");
                destinations.removeIf(d -> d.getAttribute("destinationId").equals(o.getAttribute("originId"))
                        && d.getAttribute("destination").equals(o.getAttribute("origin")));
                destinations.sort(Comparator.comparingDouble(d -> distance(from, latLon(d.getAttribute("destination")))));
                for (Element d : destinations.subList(0, Math.min(max, destinations.size()))) {
                    final double[] to = latLon(d.getAttribute("destination"));
                    final double length = distance(from, to);
                    out.append(String.format(Locale.US, "<Route originId=\"%s\" destinationId=\"%s\" status=\"ok\" length=\"%.1f\" duration=\"%.1f\""
                            + " distanceFromOrigin=\"0\" distanceToDestination=\"0\"><LowResRoute posList=\"%s %s %s %s\"/></Route>\n",
                            o.getAttribute("originId"), d.getAttribute("destinationId"), length, length / speed, from[0], from[1], to[0], to[1]));
                }
            }
            out.append("</Routes>\n");
        } else {
            throw new IllegalArgumentException("Unknown route operation " + operation);
        }
        return out.append("</Reply>\n").toString();
    }

    private static List<Element> elements(Element parent, String name) {
        final List<Element> found = new ArrayList<>();
        final NodeList nodes = parent.getElementsByTagName(name);
        for (int i = 0; i < nodes.getLength(); i++) {
            found.add((Element) nodes.item(i));
        }
        return found;
    }

    private static double[] latLon(String text) {
        final String[] parts = text.split(",");
        return new double[] { Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim()) };
    }

    // Great-circle distance in meters between two lat/lon points
    private static double distance(double[] from, double[] to) {
        return GeoDistance.distance(from[1], from[0], to[1], to[0]);
    }
}
