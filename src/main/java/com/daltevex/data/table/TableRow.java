package com.daltevex.data.table;

/**
 * A row of a table model, by its index.
 */
public class TableRow {
    private final int index;

    public TableRow(final int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }
}
