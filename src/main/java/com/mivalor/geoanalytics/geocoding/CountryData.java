/*
 * Translates between country names and codes using a semicolon-separated classpath resource. The
 * resource is read once into static maps when the class is initialised. Each line holds a code, a
 * name and an optional format field. Unknown inputs fall back to being returned unchanged. If the
 * resource is missing or a read fails, an error is logged and the maps stay empty or partly
 * filled, so lookups then echo their input.
 */
package com.mivalor.geoanalytics.geocoding;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Locale;

import org.apache.log4j.Logger;

public final class CountryData
{
	/**
	 * Keyed by lower-cased name, with the country code as value.
	 */
	private static HashMap codeByName;
	/**
	 * Despite its name, this maps "code:format-part" keys to the country name.
	 */
	private static HashMap codeByNameAndLanguage;
	/**
	 * Holds only lines whose format field is neither "iso2" nor "iso3".
	 */
	private static HashMap nameByCode;
	private static HashMap iso2NameByCode;
	
	private final static Logger logger = Logger.getLogger("com.mivalor.geoanalytics.geocoding.CountryData");
	
	static
	{
		codeByName = new HashMap();
		codeByNameAndLanguage = new HashMap();
		nameByCode = new HashMap();
		iso2NameByCode = new HashMap();
		
		loadCountries();
	}
	
	public static String toCountryCode(String countryName)
	{
		if (countryName == null)
			return null;
		
		// Lower-casing with Locale.US matches how the keys were stored, which makes the lookup
		// case-insensitive.
		final String code = (String) codeByName.get(countryName.toLowerCase(Locale.US));
		
		if (code == null)
			return countryName;
		
		return code;
	}
	
	public static String toCountryName(String code, String language)
	{
		if (code == null)
			return null;
		
		final String name;
		
		// A null or empty language uses the plain name map. Otherwise the key is the code as given
		// plus the lower-cased language, so ("DE", "EN") looks up "DE:en".
		if (language == null || language.length() == 0)
			name = (String) nameByCode.get(code);
		else
			name = (String) codeByNameAndLanguage.get(code + ':'+ language.toLowerCase(Locale.US));
		
		if (name != null)
			return name;

		// Fallback: country code is returned
		return code;
	}
	
	private static void loadCountries()
	{
		final ClassLoader classLoader = Thread.currentThread().getContextClassLoader();	
				
		try
		{
			String line;

			final InputStream inMap = classLoader.getResourceAsStream("com/mivalor/geoanalytics/geocoding/countries.csv");
			
			if (inMap == null)
			{
				logger.error("Failed to load country translations for geocoding.");
				return;
			}
			
			final BufferedReader r = new BufferedReader(new InputStreamReader(inMap));

			while ((line = r.readLine()) != null)
			{
				final String[] tokens = line.split(";");

				// Lines with fewer than two fields are logged and skipped.
				if (tokens.length < 2)
				{
					logger.error("Invalid line in geocode translation: " + line);
					continue;
				}

				final String code = tokens[0];
				final String name = tokens[1];
				final String format = tokens.length < 3 ? "" : tokens[2];

				// If a later line has the same lower-cased name, it overwrites the earlier code.
				codeByName.put(name.toLowerCase(Locale.US), code);

				if (!("iso2".equals(format)) && !("iso3".equals(format)))
					nameByCode.put(code, name);
				
				if ("iso2".equals(format))
					iso2NameByCode.put(code, name);

				// The format field is split on a literal pipe. For example, "de|at" on a line with
				// code DE stores "DE:de" and "DE:at". An empty format yields one empty part, which
				// is skipped, and "iso2" is stored as a language key too.
				final String[] parts = format.split("[|]");

				for (int i=0; i<parts.length; i++)
				{
					final String val = parts[i];

					if (val.length() > 0)
						codeByNameAndLanguage.put(code + ':' + val.toLowerCase(Locale.US), name);
				}

			}
			
			inMap.close();
		}
		catch (IOException e)
		{
			logger.error("Failed to load country translations for geocoding.");
		}
	}

	public static String toIso2Name(String code)
	{
		// An unknown code is returned unchanged.
		final String name = (String) iso2NameByCode.get(code);
		
		if (name == null)
			return code;
		
		return name;
	}
}
