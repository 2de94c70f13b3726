/*
 * Immutable holder for one IP lookup answer, with every field set once in the constructor. The
 * lookup answers a single address, so getIpFrom and getIpTo both return that address, and the
 * geometry is kept as the text received.
 */
package com.mivalor.geoanalytics.location;

/**
 * The location of one IP address, as the IP lookup service answers it.
 */
public final class LocationResult
{

    private final String city, admin1Code, countryIso, geometry, ip;

    public LocationResult (final String city, final String admin1Code, final String countryIso, final String geometry, final String ip)
    {
        this.city = city;
        this.admin1Code = admin1Code;
        this.countryIso = countryIso;
        this.geometry = geometry;
        this.ip = ip;
    }

    /**
     * The start and end of the range are the same single address.
     */
    public String getIpFrom ()
    {
        return this.ip;
    }

    public String getIpTo ()
    {
        return this.ip;
    }

    public String getCountryIso ()
    {
        return this.countryIso;
    }

    public String getCity ()
    {
        return this.city;
    }

    public String getAdmin1Code ()
    {
        return this.admin1Code;
    }

    public String getGeometry ()
    {
        return this.geometry;
    }
}
