/*
 * Data types with numeric codes. toString gives the code, not the name, so fromName needs the
 * constant name, such as "LONG", never "6".
 */
package com.velsavan.constant.enums;

public enum DataType {
    INT(1),
    LONG(6),
    DATE(2),
    FLOAT(3),
    OBJECT(4),
    STRING(5);

    private final int code;

    public static DataType[] getValues() {
        return values().clone();
    }

    public static DataType fromName(String typeName) {
        return Enum.valueOf(DataType.class, typeName);
    }

    DataType(int code) {
        this.code = code;
    }

    public String toString() {
        return code + "";
    }
}
