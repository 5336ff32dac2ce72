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
    private TagModel tagModel;

    /**
     * The first call creates this constant's TagModel; later calls add to and return that same
     * instance.
     */
    public TagModel with(MessageChannel type){
        if(tagModel==null){
            this.tagModel = new TagModel(type.getValue());
        }else{
            tagModel.add(type.getValue());
        }
        return tagModel;
    }
}
