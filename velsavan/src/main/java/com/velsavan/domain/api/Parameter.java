/*
 * Named parameter with alias, value and an int from code; the name constructor sets from to 1.
 */
package com.velsavan.domain.api;

import lombok.Data;

@Data
public class Parameter {
    private String name;
    private String alias;
    private String value;
    private int from;

    public Parameter() {

    }

    public Parameter(String name) {
        this.name = name;
        this.from = 1;
    }
}
