package com.mivalor.geoanalytics.location;

/**
 * A location embedded in a string.
 */
public final class LookupResult extends NamedLookup
{

    private final String country, region;

    /**
     * Creates a new Result.
     * 
     * @param country - the country.
     * @param region - the name of the region.
     * @param locate - the string identifying the location.
     */
    public LookupResult (final String country, final String region, final String locate)
    {
        super (locate);

        this.country = country;
        this.region = region;
    }

    /**
     * Returns the country.
     * 
     * @return the country.
     */
    public final String getCountry ()
    {
        return this.country;
    }

    /**
     * Returns the name of the region.
     * 
     * @return the name of the region.
     */
    public final String getRegion ()
    {
        return this.region;
    }

}
