package com.mivalor.geoanalytics.datasource;

import java.util.ArrayList;
import java.util.List;

/**
 * The columns that a SELECT asks for, each with an optional alias. No columns ("*") selects all columns.
 */
public final class Selection {
    private final List<String> columnNames = new ArrayList<>();
    private final List<String> aliases = new ArrayList<>();

    /** Adds a requested column; alias is null when the column keeps its name. */
    public final void addColumn(String columnName, String alias) {
        columnNames.add(columnName);
        aliases.add(alias);
    }

    public final boolean isEmpty() {
        return columnNames.isEmpty();
    }

    public final boolean isAllColumns() {
        return columnNames.isEmpty();
    }

    public final List getColumnNames() {
        return columnNames;
    }

    /**
     * @return the requested columns that are among the available ones, in the requested order.
     */
    public final List selectColumns(String[] available) {
        final List selected = new ArrayList();
        for (String name : columnNames) {
            for (String column : available) {
                if (column.equals(name) && !selected.contains(name)) {
                    selected.add(name);
                }
            }
        }
        return selected;
    }

    /**
     * @return the alias of the column, or null if it has none.
     */
    public final String mapColumn(String columnName) {
        final int index = columnNames.indexOf(columnName);
        return index < 0 ? null : aliases.get(index);
    }
}
