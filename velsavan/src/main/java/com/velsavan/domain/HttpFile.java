/*
 * Describes a file by name, web path and public flag; because a constructor is declared, @Data
 * adds no no-arg one.
 */
package com.velsavan.domain;

import lombok.Data;

/**
 * 文件
 */
@Data
public class HttpFile {

    /**
     * 文件名
     */
    private String fileName;

    /**
     * web访问路径
     */
    private String webPath;

    /**
     * 是否公开文件
     */
    private boolean isPublic;


    public HttpFile(String fileName, String webPath, boolean isPublic) {
        this.fileName = fileName;
        this.webPath = webPath;
        this.isPublic = isPublic;
    }
}
