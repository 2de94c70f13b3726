/*
 * Abstract base for writing geocoding output: subclasses implement one method for matched points
 * with distances, one for scored matches against a threshold, and one for the row count and input
 * search fields, and can reuse a helper that spots alphanumeric text.
 */
package com.mivalor.geoanalytics.geocoding;

import java.util.ArrayList;
import java.util.List;

import org.locationtech.jts.geom.Point;

public abstract class ResultWriter
{
	public abstract void writeTable(String[] ids, List points, String language,
			ArrayList<String> resultIds, ArrayList<String> addresses, ArrayList<Point> resultPoints, ArrayList<String> countryCodes, ArrayList<String> postalCodes,
			ArrayList<String> cities, ArrayList<String> states, ArrayList<String> streets, ArrayList<String> houseNumbers,
			ArrayList<Double> distances);
	
	public abstract void writeNumericTable(String[] ids, double matchThreshold, String language,
			ArrayList<Double> scores, ArrayList<String> addresses, ArrayList<Point> points, ArrayList<String> resultIds, ArrayList<String> countryCodes,
			ArrayList<String> postalCodes, ArrayList<String> cities, ArrayList<String> states, ArrayList<String> streets,
			ArrayList<String> houseNumbers);
	
	public abstract void writeMetadata(int rows, String[] searchTexts,
			String[] countries, String[] states,
			String[] cities, String[] postalCodes, String[] streets, String[] houseNumbers, String defaultCountry);

	/**
	 * Returns true at the first letter or digit; an empty or all-punctuation string gives false,
	 * and null throws on length().
	 */
	protected static boolean hasAlphanumeric(String str) {
		for (int i=0; i < str.length(); i++) {
			char c = str.charAt(i);
			// Non-Latin letters count too, so "東京" returns true.
			if (Character.isAlphabetic(c) || Character.isDigit(c))
				return true;
		}
		return false;
	}
}
