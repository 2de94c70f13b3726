package com.mivalor.geoanalytics.location;

/**
 * A route service: where it is and which of its services to use.
 */
public final class LookupResult extends NamedLookup
{

    private final String baseUrl, service;

    /**
     * Creates a new route service.
     * 
     * @param baseUrl - the base URL of the route service.
     * @param service - the name of the service that the requests ask for.
     * @param name - the name of this route service.
     */
    public LookupResult (final String baseUrl, final String service, final String name)
    {
        // The name goes to NamedLookup. The base URL and the service are kept exactly as passed,
        // with no check for null or empty values.
        super (name);

        this.baseUrl = baseUrl;
        this.service = service;
    }

    /**
     * Returns the base URL.
     * 
     * @return the base URL.
     */
    public final String getBaseUrl ()
    {
        return this.baseUrl;
    }

    /**
     * Returns the name of the service.
     * 
     * @return the name of the service.
     */
    public final String getService ()
    {
        return this.service;
    }

}
