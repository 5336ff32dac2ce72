package com.velsavan.enums;

import com.velsavan.domain.TagModel;

public enum MessageChannel {
    SYSTEM(0),
    WEIXIN(1),
    SMS(2),
    DING(3),
    APP(4);
    private final int value;

    public int getValue() {
        return value;
    }

    MessageChannel(int value) {
        this.value = value;
    }
    /**
     * Each call returns a new TagModel holding this constant and the given one.
     */
    public TagModel with(MessageChannel type){
        return new TagModel(value).add(type.getValue());
    }
}
