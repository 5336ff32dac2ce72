package com.velsavan.domain;

import lombok.Data;

/**
 * 站内信
 */
@Data
public class Message {

    /**
     * ID
     */
    private String id;

    /**
     * 类型
     */
    private int type;

    /**
     * 标签
     */
    private long tags;

    /**
     * 标题
     */
    private String title;

    /**
     * 正文内容
     */
    private String content;

    /**
     * 接收ID
     */
    private String to;

    /**
     * 发送人ID
     */
    private String from;

    /**
     * 更新时间
     */
    private long updateGmt;

    /**
     * 创建时间
     */
    private long createGmt;

}
