package com.mivalor.geoanalytics.geocoding;

import java.util.ArrayList;
import java.util.List;

import org.locationtech.jts.geom.Point;

public abstract class ResultWriter
{
	public abstract void writeTable(String[] columnNames, List tags, String primaryColumn,
			ArrayList<String> names, ArrayList<String> ids, ArrayList<Point> lons, ArrayList<String> lats, ArrayList<String> geoType,
			ArrayList<String> continents, ArrayList<String> countriesCode, ArrayList<String> statesCode, ArrayList<String> countyNames,
			ArrayList<Double> placeNames);
	
	public abstract void writeNumericTable(String[] columnNames, double separatorAngle, String primaryColumn,
			ArrayList<Double> names, ArrayList<String> ids, ArrayList<Point> lons, ArrayList<String> lats, ArrayList<String> geoType,
			ArrayList<String> continents, ArrayList<String> countriesCode, ArrayList<String> statesCode, ArrayList<String> countyNames,
			ArrayList<String> placeNames);
	
	public abstract void writeMetadata(int version, String[] names,
			String[] sourceNameColumns, String[] sourceColumns,
			String[] addresses, String[] countries, String[] errors, String[] sources, String footer);

	protected static boolean hasAlphanumeric(String str) {
		for (int i=0; i < str.length(); i++) {
			char c = str.charAt(i);
			if (Character.isAlphabetic(c) || Character.isDigit(c))
				return true;
		}
		return false;
	}
}
