package com.velsavan.domain;

import lombok.Data;

import java.util.List;

/**
 * 菜单
 */
@Data
public class Menu {

    /**
     * ID
     */
    private String id;

    /**
     * 名称
     */
    private String label;

    /**
     * 唯一标识
     */
    private String name;

    /**
     * 关联链接
     */
    private String link;

    /**
     * 图标
     */
    private String icon;

    /**
     * 父级菜单ID
     */
    private String parentId;

    /**
     * 菜单类型
     */
    private int type;

    /**
     * 排序号
     */
    private int order;

    /**
     * 权限
     */
    private int role;

    /**
     * 下级数据
     */
    private List<Menu> children;
}
