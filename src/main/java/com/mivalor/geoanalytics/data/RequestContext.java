package com.mivalor.geoanalytics.data;

/**
 * Who a request is executed for: the key it runs under, the executor and host, the address it was forwarded for.
 */
public final class RequestContext
{
	private final String key;
	private final String executor;
	private final String host;
	private final String forwardedFor;
	private final String version;
	private final boolean internal;

	public RequestContext(String key, String executor, String host, String forwardedFor, String version, boolean internal)
	{
		this.key = key;
		this.executor = executor;
		this.host = host;
		this.forwardedFor = forwardedFor;
		this.version = version;
		this.internal = internal;
	}

	public final String getLicenseKey()
	{
		return this.key;
	}

	public final String getApiKey()
	{
		return this.key;
	}

	public final String getKey()
	{
		return this.key;
	}

	public final String getExecutor()
	{
		return this.executor;
	}

	public final String getHost()
	{
		return this.host;
	}

	public final String getForwardedFor()
	{
		return this.forwardedFor;
	}

	/** No referer is passed on from a local request. */
	public final String getReferer()
	{
		return null;
	}
}
