package com.ralnoro.finance.fraud.analysis.data.model;

/**
 * Something kept per table, known by the table's name.
 */
public class TableBound {
    private final String name;

    public TableBound(final String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
