package com.mivalor.geoanalytics.data;

/**
 * Maps the code of a service of a kind (geometry, iplookup, route, geocode) to the name it is registered under.
 */
public abstract class NamespaceResolverBase
{
	public abstract String resolveNamespace(String kind, String code);
}
