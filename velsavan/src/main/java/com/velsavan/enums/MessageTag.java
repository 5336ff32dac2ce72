/*
 * Message status markers, each carrying a fixed integer code read through getValue.
 */
package com.velsavan.enums;

public enum  MessageTag {

    READED(1),
    PUSHED(2),
    SYSTEMED(3);
    private final int value;

    public int getValue() {
        return value;
    }

    MessageTag(int value) {
        this.value = value;
    }
}
