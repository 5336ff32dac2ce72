/*
 * Pairs a column with a left column and an int operator code, as held by JoinSchema.
 */
package com.velsavan.domain.api;

import lombok.Data;

@Data
public class Relate {

    private String column;
    private String leftColumn;

    private int operator;
}
