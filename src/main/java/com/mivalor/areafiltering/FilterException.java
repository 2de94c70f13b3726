package com.mivalor.areafiltering;

/**
 * Indicates some types of errors preventing the filter from operating.
 * For example, filters may throw a FilterException when their input is a 
 * single value raster.
 */
public final class FilterException extends RuntimeException {
	
	/**
	 * Holds the same text as getMessage(), readable directly as a field.
	 */
	public final String message;
	public FilterException(String message) {
		super(message);
		this.message = message;
	}

}
