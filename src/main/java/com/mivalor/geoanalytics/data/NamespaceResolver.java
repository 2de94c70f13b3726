package com.mivalor.geoanalytics.data;

/**
 * Resolves service codes of a registry whose services are registered under their own codes.
 */
public final class NamespaceResolver extends NamespaceResolverBase
{
	public NamespaceResolver(ServiceRegistry registry)
	{
	}

	@Override
	public final String resolveNamespace(String kind, String code)
	{
		return code;
	}
}
