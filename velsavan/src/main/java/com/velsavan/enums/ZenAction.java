/*
 * Result actions keyed by integer code; the codes skip 10 and 11, jumping from FAIL(9) to
 * ORIGINAL(12).
 */
package com.velsavan.enums;

public enum  ZenAction {
    SUCCESS(0),
    REDIRECT(1),
    JUMP(2),
    REFRESH(3),
    GOLOGIN(4),
    E404(5),
    END(6),
    FATAL(7),
    NOPERMISSION(8),
    FAIL(9),
    ORIGINAL(12)
    ;

    private final int value;
    ZenAction(int value) {
        this.value = value;
    }
    public static ZenAction getEnum(int value){
        for(ZenAction action : ZenAction.values())
            if(action.value == value)
                return action;
        // An unknown code such as 10 returns null, so callers must check before use.
        return null;
    }
    public int getValue() {
        return value;
    }
}
