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

    private final String provider,
            query, endpoint,
            prefix, suffix;
    private final int limit;
    private final Authorizer dataset;

    /**
     * Creates a new geo-coding lookup.
     * 
     * @param query - the query.
     * @param name - the name of the lookup.
     * @param endpoint - the endpoint to connect it.
     */
    public AnalyticsLookup (final String query, final String name, final String endpoint)
    {
        super (name);
        this.provider = "geoanalytics";
        this.query = query;
        this.endpoint = endpoint;
        this.prefix = "";
        this.suffix = "";
        this.limit = -1;
        this.dataset = null;
    }

    /**
     * Creates the geo-coding connector for this lookup.
     * 
     * @param context - the request context.
     * @return the connector.
     */
    public final ResultWriter createQuery (final RequestContext context)
    {
        if (this.provider.equals ("geoanalytics"))
            return new GeoCodeQlikConnector (this.query, this.endpoint, context);
        else return new GeoCodeEsriConnector (this.query, this.prefix, this.suffix, -1, context, null);
    }

}
