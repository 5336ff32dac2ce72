/*
 * Serializable Lombok data holder for an API's name, type, table, filter, role, parameters,
 * outputs and ordering; outputs starts as an empty list while the other references start null.
 */
package com.velsavan.domain.api;

import com.velsavan.domain.model.Order;
import lombok.Data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@Data
public class ApiSchema implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    private String type;
    private String table;
    private String msg;
    private Where where;
    private int role;
    private List<Parameter> params;
    private List<String> outputs = new ArrayList<>();
    private Order order;


}
