/*
 * Resolves free-text place names against a names table and writes the resolved places to a
 * TableBuilder as points or area polygons. exportLocationList splits each input into name,
 * optional admin2, admin1 and country, plus an optional ':type' suffix, then normalises and
 * de-duplicates it. Two lookup queries turn admin1 and admin2 names into stored codes, and then
 * the main match runs in batches of 100. readLocationRow applies each result row to the matching
 * NameQuery objects, marking them resolved or ambiguous, and writeLocationRows emits only the
 * resolved ones. exportLocations skips the parsing and lists primary names filtered by type and
 * country, up to a limit.
 */
package com.mivalor.geoanalytics.location2;

import com.mivalor.geoanalytics.data.ServiceException;
import com.mivalor.geoanalytics.datasource.ColumnType;
import com.mivalor.geoanalytics.datasource.DatasetException;
import com.mivalor.geoanalytics.datasource.TableBuilder;
import com.mivalor.geoanalytics.location.Lookup;
import com.mivalor.geoanalytics.location.NamedLookup;
import com.mivalor.geoanalytics.location.PolygonFactory;
import com.mivalor.http.pool.DriverConnectionPool;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.MultiPolygon;
import org.locationtech.jts.geom.PrecisionModel;

/**
 * Every lookup builds its own query list and name map, so the pool, the alias map and the geometry
 * helpers are the only state shared between calls.
 */
public class GeoNameLookup extends NamedLookup implements Lookup
{
    // Looks up place names in the names/areas database tables and
    // writes the matches as points or polygons to a table.

    private final DriverConnectionPool pool;

    /**
     * Maps a trimmed, upper-cased country text to the country name used in the database; the code
     * here only reads it.
     */
    private final HashMap aliases = new HashMap();
    /**
     * Floating precision with SRID 4326 (WGS 84 longitude/latitude); points are built with
     * longitude as x and latitude as y.
     */
    private final GeometryFactory geometryFactory = new GeometryFactory(new
        PrecisionModel(PrecisionModel.FLOATING), 4326); //SRID
    private final PolygonFactory geometryReader = new PolygonFactory();

    private static final Logger log = Logger.getLogger(
        "com.mivalor.geoanalytics.location.GeometryService");

    protected GeoNameLookup(String serviceName)
    {
        super(serviceName);
        this.pool = null;
    }

    /**
     * Returns one NameQuery per non-null input item, in input order; repeated inputs share one
     * object, so the list can hold the same object twice. admin1s and admin2s are filled here and
     * reused as batch filters, so callers pass empty sets; types must not be null.
     */
    private List resolveLocations(List items, String lookupName,
        String defaultCountry, boolean entities, Set types, Set countries,
        Set admin1s, Set admin2s, int maxAmbiguous) throws ServiceException
    {
        if (countries == null) {
            countries = new HashSet();
        }
        // The limits are checked before any database work, so an oversized request fails with
        // ServiceException and borrows no connection.
        if (items.size() > 50000 || types.size() > 100 || countries.size() > 200) {
            // Protect from very large queries
            if (log.isDebugEnabled()) {
                StringBuilder sb = new StringBuilder();
                sb.append("Too many items, countries or types. ");
                sb.append(items.size()).append(" items, ");
                sb.append(types.size()).append(" types, ");
                sb.append(countries.size()).append(" countries");
                log.debug(sb.toString());
            }
            throw new ServiceException("Too many items in location lookup");
        }

        // Set up query
        ArrayList queries = new ArrayList();
        HashSet countrySet = new HashSet();
        HashSet admin1 = new HashSet();
        HashSet admin2 = new HashSet();
        HashMap map = new HashMap();

        // When the caller gives countries, the last comma part of each item is read as admin1
        // rather than as a country (see the shift below).
        boolean isInCountries = !countries.isEmpty();
        // Each flag turns false as soon as any item lacks that level; a false flag later drops
        // that level's filter, so items without it are not excluded from the batch query.
        boolean keepCountry = true;
        boolean keepAdmin1 = true;
        boolean keepAdmin2 = true;
        for (Object nameValue : items) {
            String name = (String) nameValue;
            if (name == null) {
                continue; // Just ignore it
            }
            // Split into name, country and admin1 items if the
            // structure "item, country" is recognised, and include
            // optional typePattern
            NameQuery q = new NameQuery();
            q.name = name;
            if (defaultCountry != null && !defaultCountry.isEmpty()) {
                // A default such as "FR" becomes ",FR" and is appended as an extra comma part,
                // while ":PPL" appends a type suffix. defaultCountry keeps the prefixed value for
                // later items, and the leading-comma check stops a second comma being added.
                if (defaultCountry.charAt(0) != ',' && defaultCountry.charAt(0) != ':') {
                    defaultCountry = "," + defaultCountry;
                }
                q.name = q.name + defaultCountry;
            }

            if (q.name.indexOf(',') >= 0) {
                // Parts are read right to left: "A, B, C, D" gives value A, admin2 B, admin1 C,
                // country D; "Paris, Ile-de-France, FR" gives admin1 "Ile-de-France" and country
                // "FR".
                String[] list = q.name.split(",");
                q.value = list.length > 0 ? list[0].trim() : "";
                q.country = list.length > 1 ? list[1].trim() : null;
                if (list.length > 2) {
                    q.admin1 = q.country;
                    q.country = list[2].trim();
                    if (list.length > 3) {
                        q.admin2 = q.admin1;
                        q.admin1 = q.country;
                        q.country = list[3].trim();
                    }
                }

                // With countries given, every level moves one place: the country text becomes
                // admin1, admin1 becomes admin2, and the country is cleared so trimToNull sets it
                // to null.
                if (isInCountries) {
                    q.admin2 = q.admin1;
                    q.admin1 = q.country;
                    q.country = "";
                }

                q.country = trimToNull(q.country);
                if (q.country != null) {
                    // "FR:PPL" becomes country "FR" with typePattern "PPL"; the -1 limit keeps a
                    // trailing empty part, so "FR:" still yields parts[1].
                    if (q.country.indexOf(':') >= 0) {
                        String[] parts = q.country.split(":", -1);
                        q.country = parts[0];
                        q.typePattern = parts[1].trim();
                    }
                    // A blank country becomes null; otherwise it is upper-cased and mapped through
                    // the alias table.
                    q.country = applyAlias(trimToNull(q.country) == null ?
                            null : trimToNull(q.country).toUpperCase(
                                Locale.ENGLISH));
                }
            } else {
                q.value = q.name;
                // Without a comma a type can only follow the name, as in "Paris:PPL".
                if (q.name.indexOf(':') >= 0) {
                    String[] parts = q.name.split(":", -1);
                    q.value = parts[0];
                    q.typePattern = parts[1].trim();
                }
            }
            // Restores the raw input, without the default-country suffix, so the output Name
            // column links back to the source data and repeat detection compares raw strings.
            q.name = name;

            // Keep track of what countries, admin1 and admin2 we actually
            // need to collect
            if (q.country != null && !q.country.isEmpty()) {
                q.country = applyAlias(q.country);
                countrySet.add(q.country);
            } else {
                keepCountry = false;
            }
            if (q.admin1 != null && !q.admin1.isEmpty()) {
                admin1.add(q.admin1.toLowerCase(Locale.ENGLISH));
            } else {
                keepAdmin1 = false;
            }
            if (q.admin2 != null && !q.admin2.isEmpty()) {
                admin2.add(q.admin2.toLowerCase(Locale.ENGLISH));
            } else {
                keepAdmin2 = false;
            }

            // The comma form leaves a type on the name part, so "Paris:PPL, FR" becomes value
            // "Paris" with typePattern "PPL"; the length check skips a lone ":".
            if (q.value.indexOf(':') >= 0 && q.value.length() > 1) {
                String[] parts = q.value.split(":");
                q.value = parts[0].trim();
                q.typePattern = parts[1].trim();
            }

            // Make sure name is not repeated [and for resolved names]
            q.kind = 0;
            // Lower-casing 'İ' in an English locale gives 'i' plus a combining dot, so it is
            // replaced with a plain 'i' first; the result is the map key that readLocationRow
            // looks up by database name.
            q.value = q.value.replace('\\', '/').replace('İ', 'i').
                toLowerCase(Locale.ENGLISH);
            // Each key holds every distinct raw spelling of one normalised value: "Paris" and
            // "paris" both map to "paris" but get separate NameQuery objects, while a second
            // "Paris" reuses the first object.
            List previous = (List) map.get(q.value);
            if (previous != null) {
                // A repeat
                boolean found = false;
                for (Object o : previous) {
                    NameQuery x = (NameQuery) o;
                    // An entry whose name is null matches any raw spelling.
                    if (x.name == null || x.name.equals(q.name)) {
                        queries.add(x); // Add from previous definition
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    previous.add(q);
                    queries.add(q); // New one to query
                }
            } else {
                List x = new LinkedList();
                x.add(q);
                queries.add(q); // Add it to query list
                map.put(q.value, x);
            }
        }

        // Now query for putative matches on admin1, and
        // use any matches to improve query
        if (!admin1.isEmpty()) {
            // Keys are "NAME,COUNTRY" in upper case and values are the stored Admin1 codes, so an
            // admin1 name plus its country can be swapped for its code.
            String sql = "SELECT distinct concat(Name,',',Country) as Name, Admin1 FROM names "
                + "WHERE type = 'AADM1' " +NameQuery.buildFilter("name", admin1);
            HashMap adminResult = queryNameMap(sql, admin1);
            // Try to improve pattern search
            for (Object o : queries) {
                NameQuery q = (NameQuery) o;
                if (q.admin1 == null) {
                    keepAdmin1 = false;
                    continue;
                }
                // If the given admin1 already equals a returned code, it is kept. Otherwise the
                // "ADMIN1,COUNTRY" key is tried, then findFirstMatch tries each requested country.
                // If all fail, the admin1 filter is dropped for the whole batch.
                if (!adminResult.containsValue(q.admin1.toLowerCase(Locale.ENGLISH))) {
                    String replaced =  (String)adminResult.get((q.admin1+","+q.country).toUpperCase(Locale.ENGLISH));
                    if (replaced != null) {
                        admin1s.add(replaced);
                        q.admin1 = replaced;
                    } else {
                        replaced = findFirstMatch(q.admin1, countries, adminResult);
                        if (replaced != null) {
                            admin1s.add(replaced);
                            q.admin1 = replaced;
                        } else {
                            keepAdmin1 = false;
                        }
                    }
                } else {
                    admin1s.add(q.admin1);
                }
            }
        }

        // Now query for putative matches on admin2 and
        // use any matches to improve query
        if (!admin2.isEmpty()) {
            // Runs after the admin1 step because its key "ADMIN2,ADMIN1,COUNTRY" needs q.admin1 to
            // hold the code that the database concatenates, not the typed name.
            String sql = "SELECT distinct concat(Name, ',', Admin1 ,',', Country) as Name, Admin2 FROM names " +
                "WHERE type = 'AADM2' " +
                NameQuery.buildFilter("name", admin2);
            HashMap adminResult = queryNameMap(sql, admin2);
            // For admin2, try to improve pattern search, matching
            // admin2 + "," + admin1 + "," + country
            for (Object o : queries) {
                NameQuery q = (NameQuery) o;
                if (q.admin2 == null) {
                    keepAdmin2 = false;
                    continue;
                }
                if (!adminResult.containsValue(q.admin2.toLowerCase(Locale.ENGLISH))) {
                    String replaced =  (String)adminResult.get((q.admin2+","+q.admin1+","+q.country).toUpperCase(Locale.ENGLISH));
                    if (replaced != null) {
                        admin2s.add(replaced);
                        q.admin2 = replaced;
                    } else {
                        replaced = findFirstMatch(q.admin2, countries, adminResult);
                        if (replaced != null) {
                            admin2s.add(replaced);
                            q.admin2 = replaced;
                        } else {
                            keepAdmin2 = false;
                        }
                    }
                } else {
                    admin2s.add(q.admin2);
                }
            }
        }

        // Restrict the location query by country where possible
        HashSet countryFilter = new HashSet();
        // Countries the caller gives always filter. Countries parsed from items filter only when
        // every item had one and fewer than 20 distinct values were seen; otherwise no country
        // filter is applied.
        if (isInCountries) {
            for (Object country : countries) {
                countryFilter.add(((String) country).toUpperCase(Locale.ENGLISH));
            }
        } else if (keepCountry && countrySet.size() < 20) {

            countryFilter = countrySet;
        }
        // Clearing the set removes that level's filter from the batch SQL, so items lacking the
        // level still get matched.
        if (!keepAdmin1) admin1s.clear();
        if (!keepAdmin2) admin2s.clear();

        // Results are written into the NameQuery objects held by queries and map, so the list is
        // returned as it is.
        queryLocationsInBatches(queries, map, types, countryFilter,
            admin1s, admin2s, lookupName, entities);
        return queries;
    }

    /**
     * Runs one lookup with the names bound from parameter 1 and returns upper-cased column 1
     * mapped to column 2; a later row with the same key replaces an earlier one.
     */
    private HashMap queryNameMap(String sql, HashSet slotNames)
    {
        HashMap result = new HashMap();
        Connection sqlConnection = (Connection) pool.borrow();
        try {
            try (PreparedStatement preparedStatement = sqlConnection.prepareStatement(sql)) {
                NameQuery.bindSet(preparedStatement, 1, slotNames);
                try (ResultSet resultSet = preparedStatement.executeQuery()) {
                    while (resultSet.next()) {
                        String name1 = resultSet.getString(1);
                        String admin1 = resultSet.getString(2);
                        result.put(name1.toUpperCase(Locale.ENGLISH), admin1);
                    }
                }
            }
        } catch (SQLException e) {
            // SQL errors become unchecked exceptions, and the finally block still returns the
            // connection.
            throw new RuntimeException("Failed to query database."+e);
        } finally {
            if (sqlConnection != null) {
                pool.release(sqlConnection);
            }
        }
        return result;
    }

    /**
     * Tries "SLOT,COUNTRY" for each country in the set's iteration order, which for a HashSet is
     * not input order, and returns the first code found or null.
     */
    private static String findFirstMatch(String slot, Set admin1s,
        HashMap adminResult)
    {
        // Match first non-null from admin1s with slot
        for (Object o : admin1s) {
            String admin1 = (String) o;
            String replaced = (String) adminResult.get(
                (slot + "," + admin1).toUpperCase(Locale.ENGLISH));
            if (replaced != null) return replaced;
        }
        return null;
    }

    private String applyAlias(String n)
    {
        // Convert countries to database names using alias, or keep
        // the name if there is none
        if (n == null) return null;
        // The key is trimmed and upper-cased, but when no alias exists n is returned untrimmed.
        String alias = (String) this.aliases.get(n.trim().toUpperCase(Locale.ENGLISH));
        return alias == null ? n : alias;
    }

    /**
     * Returns null for null or all-whitespace input and the trimmed text otherwise.
     */
    private static String trimToNull(String s)
    {
        if (s == null) return null;
        s = s.trim();
        return s.isEmpty() ? null : s;
    }

    /**
     * Splits queries into slices of 100, and each slice gets its own SQL text, bound parameters
     * and borrowed connection. Rows are applied to the shared objects through map, so the slices
     * can run in sequence without merging.
     */
    private void queryLocationsInBatches(ArrayList queries, HashMap map, Set types,
        Set countries, Set admin1, Set admin2, String nameInfo, boolean entities)
    {
        int size = queries.size();
        if (size == 0) return;

        final int kBatchSize = 100;
        // Ceiling division: 250 queries give 3 batches, covering [0,100), [100,200) and [200,250).
        int numBatches = (size + kBatchSize - 1) / kBatchSize;
        for (int batch = 0; batch < numBatches; ++batch) {
            int beginIndex = batch * kBatchSize;
            int endIndex = Math.min(queries.size(), (batch + 1) * kBatchSize);
            // Process subset all at once
            String sSQL = NameQuery.buildQuery(types, countries,
                admin1, admin2, beginIndex, endIndex, entities);

            // queries is never empty here because of the early return, so bCreate is false:
            // unrequested names are logged and skipped, and ambiguity can be flagged.
            boolean bCreate = queries.isEmpty();
            long startTiming = System.currentTimeMillis();
            int iCount = 0;
            long mark0 = System.currentTimeMillis();

            Connection sqlConnection = (Connection) pool.borrow();
            try {
                try (PreparedStatement preparedStatement = sqlConnection.prepareStatement(sSQL)) {
                    long mark1 = System.currentTimeMillis();
                    // Binding must follow the placeholder order that buildQuery produced for the
                    // same sets and index range.
                    NameQuery.bindParameters(preparedStatement, types, countries, admin1,
                        admin2, queries, beginIndex, endIndex);
                    long lQueryStartTime =  System.currentTimeMillis();
                    try (ResultSet resultSet = preparedStatement.executeQuery()) {
                        if (log.isTraceEnabled()) {
                            StringBuilder sb3 = new StringBuilder();
                            sb3.append("Query in ").append(System.currentTimeMillis() - mark0).append(", ");
                            sb3.append("where ").append(mark1 - mark0).append(" in prepare statement and ");
                            sb3.append(lQueryStartTime-mark1).append(" in setString");
                            log.trace(sb3.toString());
                        }
                        while (resultSet.next()) {
                            iCount = readLocationRow(resultSet, queries,
                                map, entities, bCreate, iCount);
                        }
                    }
                }
            } catch (SQLException e) {
                throw new RuntimeException("Failed to query database.", e);
            } finally {
                if (sqlConnection != null) {
                    // A failure to release the connection is logged instead of thrown, so it
                    // cannot hide an exception from the query itself.
                    try {
                        pool.release(sqlConnection);
                    } catch (Exception exp) {
                        log.error("Error unborrowing connection", exp);
                    }
                }
            }

            if (log.isDebugEnabled()) {
                long endTiming = System.currentTimeMillis();
                StringBuilder sb4 = new StringBuilder();
                sb4.append("[Timing],[SqlQuery],[");
                // The SQL text is cut to 200 characters in debug output unless trace is on.
                if (log.isTraceEnabled() || sSQL.length() <= 200) {
                    sb4.append(sSQL);
                } else {
                    sb4.append(sSQL.substring(0, 200)).append("...");
                }
                sb4.append("],[");
                sb4.append(endTiming - startTiming).append("]");
                log.debug(sb4.toString());
            }
        }
    }

    /**
     * Expects columns id, name, type, country, admin1, admin2, prio, then either jsoncoords or
     * latitude and longitude. It returns iCount adjusted by the number of queries that this row
     * made ambiguous or resolved again.
     */
    private static int readLocationRow(ResultSet resultSet, List queries,
        Map map, boolean entities, boolean bCreate, int iCount) throws SQLException {
        String id = resultSet.getString(1);
        String name = resultSet.getString(2);
        String type = resultSet.getString(3);
        String country = resultSet.getString(4);
        String admin1 = resultSet.getString(5);
        String admin2 = resultSet.getString(6);
        int prio = resultSet.getInt(7);
        double lat = 0.0;
        double lng = 0.0;
        String coords = "";
        if (entities) {
            coords = resultSet.getString(8);
        } else {
            lat = resultSet.getDouble(8);
            lng = resultSet.getDouble(9);
        }

        // The database name must equal the normalised key that resolveLocations stored.
        List slot = (List) map.get(name);
        if (slot == null) {
            // The new slot is not put into map, so in this mode every row gets its own NameQuery,
            // even when a name repeats.
            if (bCreate) {
                // Name not asked for, create an entry for it
                slot = new LinkedList();
                NameQuery q = new NameQuery();
                slot.add(q);
                q.value = name; // name stays null and acts as a wildcard
                queries.add(q);
            } else {
                // Unknown, temp output
                log.warn("Strange, getting name not asked for: "+name);
                return iCount;
            }
        }
        // kind: 0 = not resolved, 1 = resolved, 2 = ambiguous
        for (Object o : slot) {
            NameQuery x = (NameQuery) o;
            if (x.matches(type, country, admin1, admin2)) {
                // Keep an earlier match unless this row has a higher priority number
                if (x.kind != 0 && prio <= x.priority) {
                    // In entity mode lat and lng stay 0.0 on both sides, so a same-priority row
                    // never marks a query ambiguous there.
                    if (x.kind == 1 &&
                        prio == x.priority &&
                        (lat != x.latitude || lng != x.longitude) && !bCreate) {
                        // Same priority at another position: ambiguous
                        x.kind = 2;
                        ++iCount; // Number not set up
                    }
                    // Leaves the slot loop, so the later entries in this slot are not checked
                    // against this row.
                    break;
                }
                x.id = id;
                if (entities) {
                    // Geometry as JSON coordinates
                    x.jsonCoords = coords;
                } else {
                    x.latitude = lat;
                    x.longitude = lng;
                }
                x.foundType = type;
                // The query stops being ambiguous, so the running ambiguous count is lowered
                // before kind becomes 1.
                if (x.kind == 2) {
                    --iCount;
                }
                x.kind = 1;
                x.foundCountry = country;
                x.foundAdmin1 = admin1;
                x.foundAdmin2 = admin2;
                x.priority = prio;
            }
        }
        return iCount;
    }

    // Normal location export
    public void exportLocations(String types, String countries,
        TableBuilder b, String prefix, boolean entities, int limit)
    {
        // Both CSV arguments must be non-null; blank parts are ignored and the rest are
        // upper-cased.
        Set typeSet = parseToUpperSet(types, true);
        Set countrySet = parseToUpperSet(countries, true);

        ArrayList queries = queryPrimaryNames(entities, typeSet, countrySet, limit);
        writeLocationRows(b, prefix, queries, entities);
    }

    /**
     * Builds the primary-name query, with the area join and jsoncoords for entities or point
     * columns otherwise. Each row becomes its own NameQuery, and reading stops at the limit.
     */
    private ArrayList queryPrimaryNames(boolean entities, Set types, Set countries,
        int limit)
    {
        String sql;
        if (entities) {
            // Query shapes
            StringBuilder builder =new StringBuilder();
            // Column order matches what readLocationRow reads for entities: jsoncoords comes
            // eighth.
            builder.append("SELECT areas.id as id, name, type, country, admin1, admin2, prio, jsoncoords from ");
            builder.append("names,").append("areas where names.id=areas.id");
            builder.append(" and isPrimary=true");
            // Add filters on types and countries
            if (types != null) builder.append(NameQuery.buildFilter("type", types));
            if (countries != null) builder.append(NameQuery.buildFilter("country", countries));
            // Ascending prio puts the lowest priority numbers first, so a limit keeps those rows.
            builder.append(" order by prio, name");
            sql = builder.toString();
        } else {
            // Query pointlists
            StringBuilder builder = new StringBuilder();
            builder.append("SELECT id, name, type, country, admin1, admin2, prio, latitude, longitude from ");
            builder.append("names where isPrimary=true");
            // Add filters on types and countries
            if (types != null) builder.append(NameQuery.buildFilter("type", types));
            if (countries != null) builder.append(NameQuery.buildFilter("country", countries));
            builder.append(" order by prio, name");
            sql = builder.toString();
        }

        long startTiming = System.currentTimeMillis();
        int iCount = 0;
        long mark1 = System.currentTimeMillis();
        ArrayList queries = new ArrayList();
        HashMap map = new HashMap();
        Connection sqlConnection = (Connection) pool.borrow();
        try {
            try (PreparedStatement preparedStatement = sqlConnection.prepareStatement(sql)) {
                long mark11 = System.currentTimeMillis();
                int counter = 1;
                // Types are bound before countries, the same order their filters were appended to
                // the SQL; bindSet returns the next free index.
                counter = NameQuery.bindSet(preparedStatement, counter, types);
                NameQuery.bindSet(preparedStatement, counter, countries);
                long mark2 = System.currentTimeMillis();
                // Start querying
                try (ResultSet resultSet = preparedStatement.executeQuery()) {
                    if (log.isTraceEnabled()) {
                        StringBuilder bls = new StringBuilder();
                        bls.append("Query in ").append(System.currentTimeMillis()-mark1).append(", ");
                        bls.append("where ").append(mark11-mark1).append(" in prepare statement and ");
                        bls.append(mark2-mark11).append(" in setString");
                        log.trace(bls.toString());
                    }
                    while (resultSet.next()) {
                        // Obtain results, and copy to Location instance
                        iCount = readLocationRow(resultSet, queries,
                            map, entities, true, iCount);
                        // iCount stays 0 here because readLocationRow only flags ambiguity when
                        // bCreate is false, so reading stops once queries holds limit entries; a
                        // limit of 0 or less reads every row.
                        if (limit > 0 && queries.size()-iCount >= limit) break;
                    }
                }
            }
        } catch (SQLException e) {
            throw new RuntimeException("Failed to query database.", e);
        } finally {
            if (sqlConnection != null) {
                try {
                    pool.release(sqlConnection);
                } catch (Exception exp) {
                    log.error("Error unborrowing connection", exp);
                }
            }
        }

        if (log.isDebugEnabled()) {
            long mark3 = System.currentTimeMillis();
            StringBuilder sb6 = new StringBuilder();
            sb6.append("[Timing],[SqlQuery],[");
            if (log.isTraceEnabled() || sql.length() <= 200) {
                sb6.append(sql);
            } else {
                sb6.append(sql.substring(0, 200)).append("...");
            }
            sb6.append("],[");
            sb6.append(mark3 - startTiming).append("]");
            log.debug(sb6.toString());
        }
        return queries;
    }

    public void exportLocationList(String types, String countries, String defaultCountry,
        List names, String lookupName, TableBuilder b, String prefix, boolean entities,
        int maxAmbiguous) throws ServiceException
    {
        HashSet admin1 = new HashSet();
        HashSet admin2 = new HashSet();
        Set countrySet = parseToUpperSet(countries, true);
        Set typeSet = parseToUpperSet(types, true);

        List queries = resolveLocations(names, lookupName, defaultCountry,
                entities, typeSet, countrySet, admin1, admin2, maxAmbiguous);

        writeLocationRows(b, prefix, queries, entities);
    }

    /**
     * Writes one table row per resolved list entry, so an input repeated twice yields two
     * identical rows.
     */
    private void writeLocationRows(TableBuilder b, String prefix,
        List queries, boolean entities)
    {
        // With no queries, the columns are still created, so the caller gets the expected schema
        // with zero rows.
        if (queries.isEmpty()) {
            // Create empty table
            try {
                b.ensureColumn("LocationDbId", ColumnType.STRING);
                b.ensureColumn("Name" , ColumnType.STRING);
                b.ensureColumn(prefix+"_Name", ColumnType.STRING);
                b.ensureColumn("LocationDbType" , ColumnType.STRING);
                b.ensureColumn("CountryIso2" , ColumnType.STRING);
                b.ensureColumn(prefix+"_Adm1Code", ColumnType.STRING);
                b.ensureColumn(prefix+"_Adm2Code", ColumnType.STRING);
                b.ensureColumn(prefix+"_Geometry", entities ?
                    ColumnType.POLYGON : ColumnType.POINT);
            } catch (DatasetException e) {
                throw new RuntimeException("Failed to create empty dataset.", e);
            }
        } else
            for (Object object : queries) {
                NameQuery query = (NameQuery) object;
                try {
                    // Unresolved (0) and ambiguous (2) entries are left out of the output.
                    if (query.kind != 1) continue; // Only resolved names

                    b.addString("LocationDbId", query.id);

                    String value = query.value; // Pattern
                    String name = query.name; // to help link to source data
                    b.addString("Name" , name);
                    // The display name is the normalised lower-case value, title-cased again,
                    // while Name keeps the raw input.
                    b.addString(prefix+"_Name", toTitleCase(value));
                    b.addString("LocationDbType" , query.foundType);
                    b.addString("CountryIso2" , query.foundCountry);
                    b.addString(prefix+"_Adm1Code", query.foundAdmin1);
                    b.addString(prefix+"_Adm2Code", query.foundAdmin2);

                    if (entities) {
                        MultiPolygon polygon;
                        try {
                            // A jsonCoords value that fails to parse is logged and the loop moves
                            // on without calling finishRow.
                            polygon = geometryReader.parse(query.jsonCoords);
                        } catch (Exception e) {
                            // Recover from errors in database
                            log.warn("Invalid geometry, object skipped, "+
                                "id="+query.id);
                            continue;
                        }
                        b.addPolygon(prefix+"_Geometry" , polygon);
                    } else {
                        b.addPoint(prefix+"_Geometry" , this.geometryFactory.createPoint(
                                new Coordinate(query.longitude, query.latitude)));
                    }
                    b.finishRow();
                } catch (DatasetException e) {
                    throw new RuntimeException("Failed to make points.", e);
                }
            }
    }

    /**
     * Splits on commas, trims, drops blank parts and upper-cases in the English locale: " fr, ,de"
     * gives {"FR","DE"}. csv must not be null.
     */
    private static Set parseToUpperSet(String csv, boolean yes)
    {
        // Convert CSV to set, neglecting empties
        Set result = new HashSet();
        for (String c : csv.split(",")) {
            c = c.trim();
            if (c.isEmpty()) continue;
            c = c.trim().toUpperCase(Locale.ENGLISH);
            result.add(c);
        }
        return result;

    }

    /**
     * Upper-cases the first letter of each word and leaves the other characters as they are; null
     * or empty input gives "". Example: "rue d'arc" becomes "Rue d'Arc" and "o'neil" becomes
     * "O'Neil".
     */
    private static String toTitleCase(String token) {
        if (token == null || token.isEmpty()) return "";

        // Process lower case to title case
        char[] text = new char[token.length()];

        boolean capitalise = true; // capitalise next letter
        // After a space or hyphen the next letter is capitalised unless the character two places
        // on is an apostrophe, which keeps the "d" of " d'" lower-case. After an apostrophe the
        // next letter is capitalised when the apostrophe is within the first two characters or two
        // places after a space or hyphen.
        for (int i0 = 0; i0 < text.length; ++i0) {
            char c = token.charAt(i0);
            text[i0] = capitalise ? Character.toUpperCase(c) : c;

            // If word break then next char to capitalise
            // also allow for common words separated by -
            capitalise = (c == ' ' || c == '-') &&
                (text.length <= i0 + 2 || token.charAt(i0 + 2) != '\'');
            // Allow for names with an apostrophe
            capitalise = capitalise || (c == '\'' && (i0 < 2 || token.charAt(i0 - 2) == ' ' || token.charAt(i0 - 2) == '-'));
        }
        return new String(text);
    }
}
