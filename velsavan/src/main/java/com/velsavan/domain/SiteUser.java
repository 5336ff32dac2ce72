/*
 * Lombok-backed holder for a site user's tag, alias id, role and uid.
 */
package com.velsavan.domain;

import com.velsavan.kit.TagKit;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * <p>
 * 代表站点用户
 * </p>
 */
@ToString
@EqualsAndHashCode
public class SiteUser {
    /**
     * Tag 标签用来标示用户 zenlist 赋予用户的标签。用户拥有什么（类)功能，就拥有什么Tag
     */
    @Getter
    @Setter
    private Long tag;
    /**
     * 说明用户的别名
     */
    @Getter
    @Setter
    private String aliasId;
    /**
     * 说明用的角色
     */
    @Getter
    @Setter
    private int role;
    /**
     * 用户的UID
     */
    @Getter
    @Setter
    private String uid;

    /**
     * Delegates to TagKit.contain with the stored tag, so the answer depends only on the tag field
     * and not on role.
     */
    public boolean containTag(int tag) {
        return TagKit.contain(this.tag, tag);
    }
}
