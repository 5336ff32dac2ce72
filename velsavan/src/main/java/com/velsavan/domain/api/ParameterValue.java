/*
 * Lombok data pair of a parameter name and an untyped Object value.
 */
package com.velsavan.domain.api;

import lombok.Data;

@Data
public class ParameterValue {
    private String name;
    private Object value;
}
