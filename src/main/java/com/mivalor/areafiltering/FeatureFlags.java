/*
 * Reports whether a feature is on; isEnabled always returns false.
 */
package com.mivalor.areafiltering;

public final class FeatureFlags {
	
	private static boolean enabled = false;
	
	public static boolean isEnabled(){
		return false;
	}

}
