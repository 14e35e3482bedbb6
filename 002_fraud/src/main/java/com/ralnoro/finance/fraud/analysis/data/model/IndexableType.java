package com.ralnoro.finance.fraud.analysis.data.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A table read for indexing, with the rows already read (its row bounds) and the columns to read.
 */
public class IndexableType extends TableBound {
    private final List<RowBound> rowBounds = new ArrayList<RowBound>();
    private final List<ColumnBound> columnBounds = new ArrayList<ColumnBound>();

    public IndexableType(final String name) {
        super(name);
    }

    public List<RowBound> getRowBounds() {
        return rowBounds;
    }

    public void addRowBound(final RowBound rowBound) {
        rowBounds.add(rowBound);
    }

    public List<ColumnBound> getColumnBounds() {
        return columnBounds;
    }

    public void addColumnBound(final ColumnBound columnBound) {
        columnBounds.add(columnBound);
    }
}
