/*
 * User roles ranked by integer code from 0 to 5, with getByValue mapping a stored code back to a
 * role.
 */
package com.velsavan.enums;

public enum ZenRole {
    ANONYMITY(0),
    SIGNATURE(1),
    ADMIN(2),
    CONSOLE(3),
    SUPPER(4),
    DEVELOPER(5);

    private final int _value;
    public int value() {
        return _value;
    }
    ZenRole(int value) {
        this._value = value;
    }
    public static ZenRole getByValue(int value){
        if(value==SIGNATURE.value()){
            return SIGNATURE;
        }
        if(value==ADMIN.value()){
            return ADMIN;
        }
        if(value==CONSOLE.value()){
            return CONSOLE;
        }
        if(value==SUPPER.value()){
            return SUPPER;
        }
        if(value==DEVELOPER.value()){
            return DEVELOPER;
        }
        // Any code outside 1 to 5, such as 0, -1 or 9, falls back to ANONYMITY, so the result is
        // never null.
        return ANONYMITY;
    }
}
