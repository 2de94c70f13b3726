package com.mivalor.geoanalytics.location;

/**
 * Common marker interface for any lookup operator.
 */
public interface Lookup
{

}
