/*
 * User markers with fixed integer codes from 6 to 12; tagValue passes a marker's code to
 * TagKit.getValue and returns the Long it gives.
 */
package com.velsavan.enums;

import com.velsavan.kit.TagKit;

public enum UserTag {
    DING(6),
    WECHAT(7),
    VIP(8),
    FEISHU(9),
    WEWORK(10),
    APPLICANT(11),
    FORBIDDEN(12)
    ;
    private final int _value;
    public int value() {
        return _value;
    }

    public Long tagValue(){
        return TagKit.getValue(_value);
    }

    UserTag(int value) {
        this._value = value;
    }
}
