package com.velsavan.db.sql;

import lombok.Data;

/**
 * One row of a table's desc output.
 */
@Data
public class ColumnInfo {
    private String name;
    private String type;
    private String defaultValue;
}
