/*
 * Access token text plus its expiry time in epoch milliseconds.
 */
package com.mivalor.geoanalytics.geocoding;

class AccessToken
{
	long expiresAt;
	String token;
	
	AccessToken()
	{};
}
