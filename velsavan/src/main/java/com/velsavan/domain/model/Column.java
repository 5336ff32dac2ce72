package com.velsavan.domain.model;

import lombok.Data;

/**
 * type is a ColumnType code. defaultValue is SQL text appended to the column definition, so it
 * starts empty.
 */
@Data
public class Column {
    private String name;
    private String describe;
    private int type;
    private boolean required;
    private String defaultValue = "";
    private int length;
}
