/*
 * Builds and binds a SQL lookup over a names table, optionally joined with an areas table, and
 * re-checks returned rows in memory. buildQuery emits placeholders for the type, country, admin1
 * and admin2 filter sets, then one per name in a slice of the query list. bindParameters must then
 * get the same sets and slice, because it fills the placeholders by position in that same order.
 * Each instance holds one requested value and its constraints, and matches applies them to a row's
 * type and region codes.
 */
package com.mivalor.geoanalytics.location2;

import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

import lombok.SneakyThrows;

public class NameQuery {
    String id;
    String name;
    String value;
    String foundCountry;
    String foundAdmin1;
    String foundAdmin2;
    String country;
    String admin1;
    String admin2;
    double latitude;
    double longitude;
    String typePattern;

    String foundType;

    byte kind;
    int priority;
    String jsonCoords;

    NameQuery() {
        // empty
    }

    /**
     * A null typePattern or an empty type_ accepts any type. A pattern ending in '*' is a prefix
     * test, so 'adm*' accepts 'adm2'; otherwise the type must match exactly. A null country,
     * admin1 or admin2 acts as a wildcard, and any other value must equal the row's value.
     */
    public final boolean matches(String type_, String country_, String admin1_, String admin2_) {
        // Double check that the type matches the pattern
        boolean match;
        String prefix = typePattern != null && typePattern.endsWith("*") ? typePattern.substring(0, typePattern.length() - 1) : null;
        match = typePattern == null || type_.length() <= 0 || (prefix != null && type_.startsWith(prefix)) || (prefix == null && typePattern.equals(type_));
        if (!match) {
            return false;
        }
        if (country != null && !country.equals(country_)) {
            return false;
        }
        if (admin1 != null && !admin1.equals(admin1_)) {
            return false;
        }
        if (admin2 != null && !admin2.equals(admin2_)) {
            return false;
        }
        return true;
    }


    public static String buildQuery(Set types, Set country, Set admin1, Set admin2, int start, int end, boolean hasIdCol) {
        StringBuilder buffer = new StringBuilder();

        // With the id column, names is joined to areas and jsoncoords is returned; without it,
        // latitude and longitude come from names alone. 'where true' lets every following filter
        // start with ' and'.
        if (hasIdCol) {
            buffer.append("SELECT areas.id as id, name, type, country, admin1, admin2, prio, jsoncoords from ");
            buffer.append("names,");
            buffer.append("areas where names.id=areas.id");
        } else {
            buffer.append("SELECT id, name, type, country, admin1, admin2, prio, latitude, longitude from ");
            buffer.append("names where true");
        }

        buffer.append(NameQuery.buildFilter("type", types));
        buffer.append(NameQuery.buildFilter("country", country));
        buffer.append(NameQuery.buildFilter("admin1", admin1));
        buffer.append(NameQuery.buildFilter("admin2", admin2));

        // Adds end - start name placeholders, one per query in the slice; an empty slice adds no
        // name restriction.
        buffer.append(NameQuery.buildInClause("name", start, end));

        buffer.append(" order by prio, name");
        return buffer.toString();
    }


    @SneakyThrows
    public static void bindParameters(PreparedStatement ps, Set types, Set country, Set admin1, Set admin2, ArrayList queries, int start, int end) {
        // JDBC parameters are 1-based, and each bindSet returns the next free index, so the sets
        // use placeholders in the order buildQuery appended them.
        int pos = 1;
        pos = NameQuery.bindSet(ps, pos, types);
        pos = NameQuery.bindSet(ps, pos, country);
        pos = NameQuery.bindSet(ps, pos, admin1);
        pos = NameQuery.bindSet(ps, pos, admin2);

        for (int i = start; i < end; ++i) {
            NameQuery q = (NameQuery) queries.get(i);

            // Only the query's value is bound, one per placeholder in the name IN list.
            ps.setString(pos++, q.value);
        }

    }

    /**
     * Exact values go into one 'field in (...)' list, and each value ending in '*' becomes 'field
     * like ?', all ORed inside one group; e.g. {"PPL", "ADM*"} on type gives ' and (type in (?) or
     * type like ?)'. A null or empty set adds nothing.
     */
    static Object buildFilter(String field, Set filter) {
        if ((filter != null) && (!filter.isEmpty())) {

            StringBuilder builderInclusion = new StringBuilder();
            StringBuilder builderPartialMatch = new StringBuilder();
            Iterator it = filter.iterator();

            while (it.hasNext()) {
                String s = (String) it.next();
                if (s.endsWith("*")) {
                    if (builderPartialMatch.length() > 0) {
                        builderPartialMatch.append(" or ");
                    }

                    builderPartialMatch.append(field).append(" like ?");
                } else {
                    if (builderInclusion.length() > 0) {
                        builderInclusion.append(',');
                    }

                    builderInclusion.append('?');
                }
            }

            if (builderInclusion.length() == 0 && builderPartialMatch.length() == 0) {
                return "";
            }

            String inclusionClause = " and (";
            if (builderInclusion.length() > 0) {
                inclusionClause += field + " in (" + builderInclusion + ")";
            }

            if (builderPartialMatch.length() > 0) {
                if (builderInclusion.length() > 0) {
                    // both inclusion and partial match, need separator
                    inclusionClause += " or ";
                }

                inclusionClause += builderPartialMatch;
            }

            inclusionClause += ")";
            return inclusionClause;

        } else {
            return "";
        }
    }


    @SneakyThrows
    static int bindSet(PreparedStatement ps, int pos, Set filter) {
        if ((filter != null) && (!filter.isEmpty())) {
            boolean hasPartialMatch = false;
            Iterator it = filter.iterator();

            String s;
            Iterator partialIt;
            while (it.hasNext()) {
                s = (String) it.next();
                if (s.endsWith("*")) {
                    hasPartialMatch = true;
                } else {
                    // Exact values are trimmed before binding; only their count has to agree with
                    // the IN list that buildFilter wrote.
                    ps.setString(pos++, s.trim());
                }
            }

            // partial matches are bound after the exact values, matching the order in buildFilter
            if (hasPartialMatch) {
                partialIt = filter.iterator();

                while (partialIt.hasNext()) {
                    s = (String) partialIt.next();
                    if (s.endsWith("*")) {
                        // Every '*' becomes the SQL wildcard '%', so 'Ber*' binds as 'Ber%'.
                        ps.setString(pos++, s.trim().replace('*', '%'));
                    }
                }
            }

            return pos;
        } else {
            return pos;
        }
    }

    private static String buildInClause(String field, int start, int end) {
        // An empty or reversed range yields no clause; start 2 and end 5 give ' and name in
        // (?,?,?)'.
        if (end <= start) {
            return "";
        } else {
            StringBuilder buffer = new StringBuilder();
            buffer.append(" and ").append(field).append(" in (?");

            for (int i = start + 1; i < end; ++i) {
                buffer.append(",?");
            }

            buffer.append(')');
            return buffer.toString();
        }
    }
}
