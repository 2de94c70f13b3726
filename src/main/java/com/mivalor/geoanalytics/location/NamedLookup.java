package com.mivalor.geoanalytics.location;

/**
 * A simple Lookup result with just a name associated (no coordinates).
 */
public abstract class NamedLookup implements Lookup
{

    private final String name;

    /**
     * Creates a lookup with an associated label.
     * 
     * @param name - the name of the lookup.
     */
    public NamedLookup (String name)
    {
        this.name = name;
    }

    /**
     * Returns the associated name of this result.
     * 
     * @return the name.
     */
    public final String getName ()
    {
        return this.name;
    }

}
