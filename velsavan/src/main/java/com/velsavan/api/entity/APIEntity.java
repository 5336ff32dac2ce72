/*
 * Lombok-generated accessors expose an API definition: its target table, its kind as query,
 * command or function, and the condition, parameters, output columns and ordering it applies.
 */
package com.velsavan.api.entity;

import lombok.Data;

import java.util.List;

@Data
public class APIEntity {
    private String name;
    private String title;
    private String table;
    private String desc;
    /**
     * API类型(查询/命令/函数)
     */
    private String method;
    /**
     * 查询或删除条件
     */
    private Object condition;
    /**
     * 查询或删除参数
     */
    private List<Object> params;
    /**
     * 查询输出字段
     */
    private List<String> outputs;
    /**
     * 排序字段
     */
    private List<Object> orders;
}
