package com.velsavan.domain.model;

import com.velsavan.kit.StringKit;
import lombok.Data;

import java.util.List;

/**
 * A table as config/tables and thor_table describe it.
 */
@Data
public class TableSchema {
    private String name;
    private List<Column> columns;
    private List<Index> indices;

    /**
     * Matches the column name as given or in its snake form, so "updateGmt" finds update_gmt.
     * Returns null when the table has no such column.
     */
    public Column getColumn(String name) {
        if (columns == null || name == null) {
            return null;
        }
        String snakeName = StringKit.toSnakeName(name);
        for (Column column : columns) {
            if (name.equals(column.getName()) || snakeName.equals(column.getName())) {
                return column;
            }
        }
        return null;
    }

    /**
     * True when the table has no column of that name.
     */
    public boolean emptyColumn(String name) {
        return getColumn(name) == null;
    }
}
