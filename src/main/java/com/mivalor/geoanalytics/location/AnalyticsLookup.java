package com.mivalor.geoanalytics.location;

import com.mivalor.geoanalytics.data.Authorizer;
import com.mivalor.geoanalytics.data.RequestContext;
import com.mivalor.geoanalytics.geocoding.GeoCodeEsriConnector;
import com.mivalor.geoanalytics.geocoding.GeoCodeQlikConnector;
import com.mivalor.geoanalytics.geocoding.ResultWriter;

/**
 * A lookup operator that is resolved through a geo-coding connector.
 */
public final class AnalyticsLookup extends NamedLookup implements Lookup
{

    /**
     * Fixed at construction. The provider picks which connector createQuery builds, and the other
     * fields are handed to that connector.
     */
    private final String provider,
            serviceUrl, scheme,
            prefix, suffix;
    private final int limit;
    private final Authorizer authorizer;

    /**
     * Creates a new geo-coding lookup.
     * 
     * @param serviceUrl - the URL of the geocoder.
     * @param name - the name of the lookup.
     * @param scheme - the scheme that the requests name.
     */
    public AnalyticsLookup (final String serviceUrl, final String name, final String scheme)
    {
        super (name);
        // With "geoanalytics", createQuery builds a GeoCodeQlikConnector from only the service URL
        // and the scheme.
        this.provider = "geoanalytics";
        this.serviceUrl = serviceUrl;
        this.scheme = scheme;
        this.prefix = "";
        this.suffix = "";
        this.limit = -1;
        this.authorizer = null;
    }

    /**
     * Creates the geo-coding connector for this lookup.
     * 
     * @param context - the request context.
     * @return the connector.
     */
    public final ResultWriter createQuery (final RequestContext context)
    {
        // A new connector is made on each call and bound to the given request context.
        if (this.provider.equals ("geoanalytics"))
            return new GeoCodeQlikConnector (this.serviceUrl, this.scheme, context);
        else return new GeoCodeEsriConnector (this.serviceUrl, this.prefix, this.suffix, -1, context, null);
    }

}
