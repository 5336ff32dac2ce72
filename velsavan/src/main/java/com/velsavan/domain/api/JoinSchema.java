/*
 * Extends ApiSchema with a left source, its outputs and filter, and a Relate.
 */
package com.velsavan.domain.api;

import lombok.Data;

import java.util.List;

@Data
public class JoinSchema extends ApiSchema{

    private String left;
    private Relate relate;
    private List<String> leftOutput;
    private Where leftWhere;
}
