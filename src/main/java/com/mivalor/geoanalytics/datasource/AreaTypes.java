/*
 * Holds a fixed table that pairs area-type codes with their display labels, for lookup by other
 * classes in the datasource package.
 */
package com.mivalor.geoanalytics.datasource;

/**
 * The class declares no methods and serves only as a holder for the constant below.
 */
public final class AreaTypes {
    /**
     * Each row holds exactly two strings: the code at index 0 and its label at index 1. After the
     * leading "ANY" row, the rows are sorted alphabetically by label.
     */
    public static final String[][] AREA_TYPES = new String[][] {
            { "ANY", "any" },
            { "AADM1", "Adm 1 Area" },
            { "AADM2", "Adm 2 Area" },
            { "AADM3", "Adm 3 Area" },
            { "AADM4", "Adm 4 Area" },
            { "AADM5", "Adm 5 Area" },
            { "XFAAC", "Airport Code FAAC" },
            { "XIATA", "Airport Code IATA" },
            { "XICAO", "Airport Code ICAO" },
            { "PPPLC", "Capital" },
            { "P*", "City, Place" },
            { "LCONT", "Continent" },
            { "APCLI", "Country" },
            { "XCISO2", "Country Code ISO 2" },
            { "XCISO3", "Country Code ISO 3" },
            { "H*", "Lake, Canal etc" },
            { "XPC", "Postal Code" },
            { "L*", "Zone, Tract, Landuse etc" }
    };

}
