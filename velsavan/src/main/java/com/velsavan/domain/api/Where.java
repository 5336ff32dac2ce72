package com.velsavan.domain.api;

import lombok.Data;

import java.util.List;

/**
 * A condition of an API schema, or a group of them when exprs is set. operator is an Operator
 * code; relate joins a group's members with "AND" or "OR".
 */
@Data
public class Where {
    private String column;
    private String alias;
    private int operator;
    private int from;
    private String value;
    private String relate;
    private List<Where> exprs;
}
