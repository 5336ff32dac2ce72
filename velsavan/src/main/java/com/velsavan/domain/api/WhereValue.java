package com.velsavan.domain.api;

import com.velsavan.constant.enums.Operator;
import lombok.Data;

import java.util.List;

/**
 * A Where with its request value resolved. type is the column's ColumnType code.
 */
@Data
public class WhereValue {
    private String name;
    private Object value;
    private int type;
    private Operator operator;
    private String relate;
    private List<WhereValue> children;
}
