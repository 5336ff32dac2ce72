package com.velsavan.domain.model;

import lombok.Data;

/**
 * type 1 sorts ascending, any other type descending.
 */
@Data
public class Order {
    private String name;
    private int type;
}
