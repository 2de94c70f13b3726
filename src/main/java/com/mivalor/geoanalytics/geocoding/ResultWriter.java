package com.mivalor.geoanalytics.geocoding;

import java.util.ArrayList;
import java.util.List;

public abstract class ResultWriter
{
	public abstract void writeTable(String[] columnNames, List tags, String primaryColumn,
			ArrayList names, ArrayList ids, ArrayList lons, ArrayList lats, ArrayList geoType,
			ArrayList continents, ArrayList countriesCode, ArrayList statesCode, ArrayList countyNames,
			ArrayList placeNames);
	
	public abstract void writeNumericTable(String[] columnNames, double separatorAngle, String primaryColumn,
			ArrayList names, ArrayList ids, ArrayList lons, ArrayList lats, ArrayList geoType,
			ArrayList continents, ArrayList countriesCode, ArrayList statesCode, ArrayList countyNames,
			ArrayList placeNames);
	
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
