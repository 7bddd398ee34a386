package com.daltevex.data.table;

/**
 * A column of a table model, by its index.
 */
public class TableColumn {
    private final int index;

    public TableColumn(final int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }
}
