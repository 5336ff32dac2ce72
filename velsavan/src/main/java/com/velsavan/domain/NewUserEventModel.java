package com.velsavan.domain;

import lombok.Data;

/**
 * 新用户注册事件
 */
@Data
public class NewUserEventModel {

    /**
     * 新注册用户
     */
    private ZenUser user;

}
