package com.daltevex.data.table;

import java.util.HashSet;
import java.util.Set;

/**
 * A set of selected table rows.
 */
public class RowSelection {
    private final Set<TableRow> rows = new HashSet<TableRow>();

    public void select(final TableRow row) {
        rows.add(row);
    }

    public boolean isSelected(final TableRow row) {
        return rows.contains(row);
    }

    /**
     * Returns true while any row is selected.
     */
    public boolean isActive() {
        return !rows.isEmpty();
    }
}
