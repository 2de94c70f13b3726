package com.mivalor.geoanalytics.location;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import com.mivalor.geoanalytics.data.ServiceException;
import com.mivalor.geoanalytics.net.IpLookupClient;
import lombok.SneakyThrows;
import org.apache.log4j.Logger;

/**
 * Looks up locations through a remote service.
 */
public final class RemoteLookupService extends NamedLookup implements BatchLookup
{

    private static Logger
            logger = Logger.getLogger ("com.mivalor.geoanalytics.location.RemoteIPLookupService");
    private IpLookupClient client;

    /**
     * Creates a remote lookup service.
     * 
     * @param databaseName - the name of the data set.
     * @param client - the {@link IpLookupClient} client to invoke.
     */
    public RemoteLookupService (final String databaseName, final IpLookupClient client)
    {
        super (databaseName);
        this.client = client;
    }

    /**
     * Looks up the given IP addresses at the remote service.
     * 
     * @param ips - the IP addresses to look up.
     * @return the parsed results.
     */
    @Override
    public final List lookup (final String[] ips)
    {
        // parseResponse closes the client's stream once it has been read.
        final InputStream input = this.client.lookupIp (ips);
        return RemoteLookupService.parseResponse (input);
    }

    /**
     * Parses the tab-separated server response.
     * 
     * @param input - the {@link InputStream} to parse.
     * @return the parsed results.
     */
    @SneakyThrows
    private static List parseResponse (final InputStream input)
    {
        // Any failure while reading, including a line with fewer than five tab fields, is logged
        // and rethrown as ServiceException. @SneakyThrows lets it leave without a throws clause.
        final List results = new ArrayList ();
        try (final BufferedReader reader = new BufferedReader (new InputStreamReader (input, "UTF-8")))
        {
            String[] parts;
            // Reading stops at the end of the stream or at the first empty line, and any lines
            // after that are ignored. An empty response gives an empty list.
            for (String line = reader.readLine (); (line != null) && !line.isEmpty (); line = reader.readLine ())
            {
                // The limit of 5 keeps any further tabs inside the last field, admin1. The column
                // order is ip, geometry, city, country, admin1, which differs from the
                // constructor's argument order.
                parts = line.split ("\t", 5);
                final String ip = parts[0], geometry = parts[1], city = parts[2], country = parts[3], admin1 = parts[4];
                results.add (new LocationResult (city, admin1, country, geometry, ip));
            }
        }
        catch (Exception e)
        {
            RemoteLookupService.logger.warn (e);
            throw new ServiceException ("Malformed result from server, could not parse.", e);
        }
        return results;
    }

}
