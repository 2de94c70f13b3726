/*
 * Keeps four name-keyed maps of lookup services, one for each kind: geometry, IP lookup, route and
 * geocode. Registering stores a service under its own getName() and refuses a name that is already
 * present in that kind's map. A get call first passes the requested code and a kind string through
 * the namespace resolver, then looks up the resolved key, so callers may ask with codes that
 * differ from the registered names. Without an explicit resolver, a NamespaceResolver built over
 * this registry is used.
 */
package com.mivalor.geoanalytics.data;

import com.mivalor.geoanalytics.location.AnalyticsLookup;
import com.mivalor.geoanalytics.location.BatchLookup;
import com.mivalor.geoanalytics.location.Lookup;
import com.mivalor.geoanalytics.location.LookupResult;
import com.mivalor.geoanalytics.location2.GeoNameLookup;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;

/** 
 * Class switching between different services.
 * 
 */
public final class ServiceRegistry
{	
	private final HashMap geometryServices;
	
	private final HashMap ipLookupServices;
	
	private final HashMap routeServices;
	
	private final HashMap geocodeServices;
	
	/**
	 * Turns the (kind, code) pairs from the getters into map keys. It is never null after
	 * construction.
	 */
	private final NamespaceResolverBase resolver;
	
	public ServiceRegistry()
	{
		this(null);
	}
	
	public ServiceRegistry(NamespaceResolverBase resolver)
	{
		geometryServices = new HashMap();
		ipLookupServices = new HashMap();
		routeServices = new HashMap();
		geocodeServices = new HashMap();
		
		// The maps are created first because the default resolver is handed this registry while it
		// is still being constructed.
		if (resolver == null)
			this.resolver = new NamespaceResolver(this);
		else
			this.resolver = resolver;
	}
	
	/** Returns a geometry service. */
	public final GeoNameLookup getGeometryService(String code)
	{
		// Returns null when the resolved key has no registered service.
		return (GeoNameLookup) this.geometryServices.get(this.resolver.resolveNamespace("geometry", code));
	}
	
	/** Returns an IP service. */
	public final BatchLookup getIpLookupService(String code)
	{
		return (BatchLookup) this.ipLookupServices.get(this.resolver.resolveNamespace("iplookup", code));
	}
	
	/** Returns a route service. */
	public final LookupResult getRouteService(String code)
	{
		return (LookupResult) this.routeServices.get(this.resolver.resolveNamespace("route", code));
	}
	
	/** Returns a geocode service. */
	public final AnalyticsLookup getGeocodeService(String code)
	{
		return (AnalyticsLookup) this.geocodeServices.get(this.resolver.resolveNamespace("geocode", code));
	}
	
	/** Registers a route service. */
	public final boolean registerRouteService(LookupResult service)
	{
		return register(this.routeServices, service, service.getName());
	}
	
	/** Registers a geocode service */
	public final boolean registerGeocodeService(AnalyticsLookup service)
	{
		return register(this.geocodeServices, service, service.getName());
	}
	
	/** Registers a geometry service. */
	public final boolean registerGeometryService(GeoNameLookup service)
	{
		return register(this.geometryServices, service, service.getName());
	}
	
	/** Registers an IP lookup service. */
	public final boolean registerIpLookupService(BatchLookup service)
	{
		return register(this.ipLookupServices, service, service.getName());
	}
	
	/**
	 * The first registration under a name wins. A duplicate returns false and leaves the existing
	 * entry in place.
	 */
	private final static boolean register(HashMap map, Lookup object, String code)
	{
		if (map.containsKey(code))
			return false;
		else
			map.put(code, object);
		
		return true;
	}
	
	/**
	 * Returns the map's live key set, so later registrations show through it. Unlike
	 * routeServiceNames, this set is not wrapped as read-only.
	 */
	public final Collection geocodeServiceNames()
	{
		return this.geocodeServices.keySet();
	}
	
	public final Collection geometryServiceNames()
	{
		return this.geometryServices.keySet();
	}
	
	public final Collection ipLookupServiceNames()
	{
		return this.ipLookupServices.keySet();
	}
	
	public final Collection routeServiceNames()
	{
		// The route names are the only name set returned through a read-only wrapper.
		return Collections.unmodifiableCollection(this.routeServices.keySet());
	}
}
