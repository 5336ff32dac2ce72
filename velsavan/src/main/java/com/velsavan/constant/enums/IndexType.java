/*
 * Index kinds with numeric codes 1 to 3. toString returns the code as text, so use name() or
 * fromName to work with the constant name.
 */
package com.velsavan.constant.enums;

public enum IndexType {
    Normal(1),
    Primary(2),
    Unique(3);

    private final int code;

    public static IndexType[] getValues() {
        return values().clone();
    }

    public static IndexType fromName(String typeName) {
        return Enum.valueOf(IndexType.class, typeName);
    }

    IndexType(int code) {
        this.code = code;
    }

    public String toString() {
        return code + "";
    }
}
