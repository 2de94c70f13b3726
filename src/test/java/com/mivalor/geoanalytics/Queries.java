package com.mivalor.geoanalytics;

import com.mivalor.geoanalytics.data.GeoAnalyticsIQLManager;
import com.mivalor.geoanalytics.data.RequestContext;
import com.mivalor.geoanalytics.location.AnalyticsLookup;
import com.mivalor.geoanalytics.location.LookupResult;
import com.mivalor.geoanalytics.location.RemoteLookupService;
import com.mivalor.geoanalytics.location2.RemoteGeometryService;
import com.mivalor.geoanalytics.net.IpLookupClient;
import com.mivalor.geoanalytics.net.LocationClient;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/** Runs queries through the query manager with the services that StartLocal registers. */
public final class Queries {
    /**
     * Shared request context for every query here and for the capability checks in the manager
     * tests.
     */
    public static final RequestContext CONTEXT = new RequestContext("KEY", "localExecutor", "local", "127.0.0.0", "1.3", false);

    private Queries() {
    }

    /** The manager as StartLocal builds it, its services at the base URL. */
    public static GeoAnalyticsIQLManager manager(String serviceUrl) {
        final GeoAnalyticsIQLManager manager = new GeoAnalyticsIQLManager(null, new LocalServerAccessManager(), null);
        manager.registerService(new RemoteGeometryService("default", new LocationClient(serviceUrl, "default", "KEY")));
        manager.registerService(new RemoteLookupService("default", new IpLookupClient(serviceUrl, "default", "KEY")));
        manager.registerService(new LookupResult(serviceUrl + "/ravegeo/route2/", "default", "default"));
        manager.registerService(new AnalyticsLookup(serviceUrl + "/ravegeo/geocode2/BatchGeocode", "default", "default"));
        return manager;
    }

    /**
     * Full processing through processQuery, so the reply holds the table rows.
     */
    public static String execute(String query) throws IOException {
        return run(manager("http://127.0.0.1:9"), query, false);
    }

    /**
     * Goes through processInlineQuery; the manager tests show that its reply lists the columns of
     * each table without rows.
     */
    public static String evaluate(String query) throws IOException {
        return run(manager("http://127.0.0.1:9"), query, true);
    }

    public static String run(GeoAnalyticsIQLManager manager, String query, boolean headerOnly) throws IOException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The query is encoded and the reply decoded as UTF-8, so non-ASCII values such as
        // Göteborg come through unchanged.
        final ByteArrayInputStream in = new ByteArrayInputStream(query.getBytes(StandardCharsets.UTF_8));
        if (headerOnly) {
            manager.processInlineQuery(in, out, CONTEXT);
        } else {
            manager.processQuery(in, out, CONTEXT);
        }
        return out.toString(StandardCharsets.UTF_8);
    }

    /** The rows of the named table in a reply, each a line of tab-separated values. */
    public static String table(String reply, String header) {
        // Finds the first place where the header is followed by a newline.
        final int start = reply.indexOf(header + "\n");
        if (start < 0) {
            throw new AssertionError("No table with the columns " + header + " in\n" + reply);
        }
        // Skips the header line and the type line after it. In a reply containing
        // "Id\tName\nSTRING\tSTRING\n", rows starts just after the second newline.
        final int rows = reply.indexOf('\n', reply.indexOf('\n', start) + 1) + 1;
        // Searching from rows - 1 also finds a ";" line that follows the type line at once. An
        // empty table therefore gives end < rows and "", as does a reply with no terminator, where
        // end is -1. Otherwise the rows are returned with the last row's newline.
        final int end = reply.indexOf("\n;\n", rows - 1);
        return end < rows ? "" : reply.substring(rows, end + 1);
    }
}
