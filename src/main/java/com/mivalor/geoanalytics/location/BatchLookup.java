package com.mivalor.geoanalytics.location;

import java.util.List;

/**
 * A batch lookup operator.
 */
public interface BatchLookup extends Lookup
{

    /**
     * Resolves a set of strings.
     * 
     * @param ip - the strings to look up.
     * @return the resolved locations.
     */
    List lookup (String[] ip);

    /**
     * Returns the name of the data set.
     * 
     * @return the data-set name.
     */
    String getName ();

}
