/*
 * Carries site display settings such as title, description, logo, colour, background and theme as
 * a Lombok data bean with generated accessors.
 */
package com.velsavan.domain;

import lombok.Data;
import lombok.extern.slf4j.Slf4j;

/**
 * APP相关信息
 */
@Data
@Slf4j
public class App {

    /**
     * 标题
     */
    private String title;

    /**
     * 描述
     */
    private String desc;

    /**
     * Logo
     */
    private String logo;

    /**
     * 首页配色 + 后台管理主色调
     */
    private String color;

    /**
     * 备案
     */
    private String icp;

    /**
     * 背景图
     */
    private String bg;

    /**
     * 主题
     */
    private int theme;


    public App() {

    }

    /**
     * Sets only title and description; the other strings stay null and theme stays 0.
     */
    public App(String title, String desc) {
        this.title = title;
        this.desc = desc;
    }

}
