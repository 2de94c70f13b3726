package com.mivalor.geoanalytics.location;

import java.util.List;

/**
 * A batch lookup operator.
 */
public interface BatchLookup extends Lookup
{

    /**
     * Resolves a set of IP addresses.
     * 
     * @param ips - the IP addresses to look up.
     * @return the resolved locations.
     */
    List lookup (String[] ips);

    /**
     * Returns the name of the data set.
     * 
     * @return the data-set name.
     */
    String getName ();

}
