/*
 * Holds a user's profile and a tag value from which the role is derived: setTag and setRole
 * rewrite the tag and then call initRole, and getRole derives the role lazily while it is still 0.
 * addTag and removeTag ignore tag numbers outside 6 to 63, and role checks go through
 * TagKit.contain on the tag.
 */
package com.velsavan.domain;

import com.velsavan.enums.UserTag;
import com.velsavan.enums.ZenRole;
import com.velsavan.kit.TagKit;
import lombok.Getter;
import lombok.Setter;

import java.io.Serializable;
import java.util.Map;

/**
 * <p>
 * 代表默认的
 * </p>
 */
@Getter
@Setter
public class ZenUser implements Serializable {
    private static final long serialVersionUID = 8157099844869604272L;

    private String id;
    private String nick;
    private String username;
    private String mobile;
    private Long tag = 0L;
    private String openId;
    private String email;
    private String avatar;
    private Map<String, String> meta;
    private int role;

    public ZenUser() {
    }

    /**
     * Copies only id, nick and avatar; tag stays 0 and the role is derived on the first getRole.
     */
    public ZenUser(ZenUser user) {
        setId(user.getId());
        setNick(user.getNick());
        setAvatar(user.getAvatar());
    }


    /**
     * @param role 一些的角色判断
     * @return 是否符合时候
     */
    public boolean isRole(ZenRole role) {
        return TagKit.contain(getTag(), role.value());
    }

    public int getRole() {
        // A role of 0 means not yet derived, so it is computed from the tag here.
        if (role == 0) {
            initRole();
        }
        return role;
    }

    /**
     * 设置角色，替换原有的角色
     *
     * @param role 角色
     */
    public void setRole(ZenRole role) {
        int currentValue = getRole();
        ZenRole currentRole = ZenRole.getByValue(currentValue);
        if (currentValue == role.value()) {
            return;
        }
        // The role is derived again from the cleared tag before a lower role is set.
        setTag(TagKit.remove(tag, currentRole.value()));
        // Recursing re-reads the role from the cleared tag, so higher roles are stripped one per
        // call until the derived role is no higher than the target, which is then added if still
        // below.
        if (currentValue > role.value()) {
            setRole(role);
        } else {
            tag = TagKit.add(tag, role.value());
        }
        initRole();
    }

    //TAG 操作
    public void addTag(UserTag userTag) {
        addTag(userTag.value());
    }

    public void addTag(int tag) {
        // Values below 6 or above 63 are dropped silently, so those tag numbers cannot be changed
        // through this method.
        if (tag < 6 || tag > 63) {
            return;
        }
        if (hasTag(tag)) {
            return;
        }
        this.tag = TagKit.add(this.tag, tag);
    }

    public void removeTag(int tag) {
        if (tag < 6 || tag > 63) {
            return;
        }
        if (!hasTag(tag)) {
            return;
        }
        this.tag = TagKit.remove(this.tag, tag);
    }

    public boolean hasTag(UserTag tag) {
        return hasTag(tag.value());
    }

    public boolean hasTag(int tag) {
        return TagKit.contain(getTag(), tag);
    }

    public void setTag(long tag) {
        this.tag = tag;
        initRole();
    }

    private void initRole() {

        // Checks run from DEVELOPER down to ADMIN, so the first matching role wins, and a tag with
        // none of them falls back to SIGNATURE.
        if (isRole(ZenRole.DEVELOPER)) {
            this.role = ZenRole.DEVELOPER.value();
        } else if (isRole(ZenRole.SUPPER)) {
            this.role = ZenRole.SUPPER.value();
        } else if (isRole(ZenRole.CONSOLE)) {
            this.role = ZenRole.CONSOLE.value();
        } else if (isRole(ZenRole.ADMIN)) {
            this.role = ZenRole.ADMIN.value();
        } else {
            this.role = ZenRole.SIGNATURE.value();
        }
    }

    public static long getSerialVersionUID() {
        return serialVersionUID;
    }
}
