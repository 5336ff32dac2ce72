package com.velsavan.domain;

/**
 * 查询
 */
public class Join {

    /**
     * 主表
     */
    private String mainTable;

    /**
     * 左关联的表
     */
    private String leftTable;

    /**
     * 关联字段
     */
    private String onColumn;

}
