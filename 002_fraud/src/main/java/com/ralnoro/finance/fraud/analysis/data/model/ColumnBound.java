package com.ralnoro.finance.fraud.analysis.data.model;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * The columns read from a table for indexing, each with the name it is indexed under.
 */
public class ColumnBound extends TableBound {
    private final Map<String, String> columns = new LinkedHashMap<String, String>();

    public ColumnBound(final String name) {
        super(name);
    }

    /**
     * The explore fields that are columns of the table, each under its alias when it has one.
     */
    public void setFields(final Set<String> columnsOfTable, final Set<String> exploreFields,
            final Map<String, String> aliasMap) {
        columns.clear();
        for (final String column : columnsOfTable) {
            if (exploreFields.contains(column)) {
                columns.put(column, aliasMap.containsKey(column) ? aliasMap.get(column) : column);
            }
        }
    }

    /** Column name to indexed name. */
    public Map<String, String> getColumns() {
        return columns;
    }
}
