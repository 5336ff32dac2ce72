/*
 * Turns raw values into typed column values and maps column definitions to MySQL types, choosing
 * each result by the column's type. parseValue handles strings, fromJsonValue handles Gson
 * elements, toValueType picks the DataType for a type code, and toSqlType builds the column's DDL
 * type. The four methods are static and share no state. In both value converters Date and Money
 * become longs and BOOLEAN an int, matching the bigint and int columns toSqlType produces.
 */
package com.velsavan.data.value;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSyntaxException;
import com.velsavan.constant.enums.ColumnType;
import com.velsavan.constant.enums.DataType;
import com.velsavan.domain.model.Column;
import com.velsavan.kit.JsonKit;

/**
 * 根据列类型将字符串转换成具体的值
 *
 */
public class ColumnValueConverter {

    /**
     * 根据列类型将字符串转换成具体的值
     *
     * @param value  字符串
     * @param column 列
     * @return 具体的值
     */
    public static Object parseValue(String value, Column column) {
        // The number parsers let NumberFormatException escape, so a non-numeric string for a
        // numeric column fails the call. A BOOLEAN must arrive as a digit string such as "1",
        // because "true" is not an int.
        int columnType = column.getType();
        if (ColumnType.Integer.getCode() == columnType ||
                ColumnType.BOOLEAN.getCode() == columnType) {
            return Integer.parseInt(value);
        } else if (ColumnType.LONG.getCode() == columnType ||
                ColumnType.Date.getCode() == columnType ||
                ColumnType.Money.getCode() == columnType) {
            // Date and Money are parsed as long, as toSqlType maps them to bigint.
            return Long.parseLong(value);
        } else if (ColumnType.Float.getCode() == columnType) {
            return Float.parseFloat(value);
        } else if (ColumnType.JSON.getCode() == columnType) {
            // JSON and LIST text is parsed into Gson structures.
            return JsonKit.parse(value);
        } else if (ColumnType.LIST.getCode() == columnType) {
            return JsonKit.parseAsArray(value);
        } else {
            // Any type not matched above, including String, Id and Email, is returned unchanged.
            return value;
        }
    }

    /**
     * 根据列类型将JsonElement转换成具体的值
     *
     * @param element JsonElement
     * @param column  列
     * @return 具体的值
     */
    public static Object fromJsonValue(JsonElement element, Column column) {
        // Unlike parseValue, string-like types are matched first. Any type not listed falls
        // through to element.toString(), which gives the JSON text form.
        int columnType = column.getType();
        if (ColumnType.String.getCode() == columnType ||
                ColumnType.Text.getCode() == columnType ||
                ColumnType.Email.getCode() == columnType ||
                ColumnType.RichText.getCode() == columnType ||
                ColumnType.Id.getCode() == columnType ||
                ColumnType.Uid.getCode() == columnType ||
                ColumnType.Password.getCode() == columnType) {
            // Arrays and objects given for a text column are stored as their JSON text. A
            // primitive gives its plain string, so the JSON string "abc" becomes abc without
            // quotes.
            if (element.isJsonArray()) {
                return JsonKit.stringify(element);
            } else if (element.isJsonObject()){
                return JsonKit.stringify(element);
            }else {
                return element.getAsString();
            }
        } else if (ColumnType.Integer.getCode() == columnType ||
                ColumnType.BOOLEAN.getCode() == columnType) {
            // A JSON true or false gives 1 or 0, the int form a BOOLEAN is stored in.
            if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isBoolean()) {
                return element.getAsBoolean() ? 1 : 0;
            }
            // Other elements go through Gson's getAsInt, so the JSON string "7" also yields 7.
            return element.getAsInt();
        } else if (ColumnType.LONG.getCode() == columnType ||
                ColumnType.Date.getCode() == columnType ||
                ColumnType.Money.getCode() == columnType) {
            return element.getAsLong();
        } else if (ColumnType.Float.getCode() == columnType) {
            return element.getAsFloat();
        } else if (ColumnType.LIST.getCode() == columnType) {
            // A LIST may arrive as a JSON array or as a string holding one. For example, "[1,2]"
            // is parsed into a two-element array.
            if (element.isJsonPrimitive()) {
                return JsonKit.parseAsArray(element.getAsString());
            } else {
                return element.getAsJsonArray();
            }
        } else if (ColumnType.JSON.getCode() == columnType) {
            // Objects and arrays pass through as they are. A string is parsed as JSON text, and a
            // parse failure becomes a RuntimeException naming the column.
            if (element.isJsonArray()) {
                return element.getAsJsonArray();
            } else if (element.isJsonObject()) {
                return element.getAsJsonObject();
            } else if (((JsonPrimitive) element).isString()) {
                try {
                    return JsonKit.parse(element.getAsString());
                } catch (JsonSyntaxException e) {
                    throw new RuntimeException(column.getName() + "字段非对象类型");
                }
            } else {
                return element.getAsJsonObject();
            }
        }
        // Reached for types with no branch here, such as AutoInteger. Unlike getAsString above,
        // toString keeps the quotes on a JSON string.
        return element.toString();
    }

    /**
     * 将列类型编码转换成值类型
     */
    public static DataType toValueType(int typeCode) {
        // AutoInteger and BOOLEAN share INT with Integer. Money is not listed, so it falls to
        // STRING along with every other unlisted type.
        if (ColumnType.Integer.getCode() == typeCode || ColumnType.AutoInteger.getCode() == typeCode || ColumnType.BOOLEAN.getCode() == typeCode) {
            return DataType.INT;
        } else if (ColumnType.LONG.getCode() == typeCode) {
            return DataType.LONG;
        } else if (ColumnType.Float.getCode() == typeCode) {
            return DataType.FLOAT;
        } else if (ColumnType.Date.getCode() == typeCode) {
            return DataType.DATE;
        } else if (ColumnType.JSON.getCode() == typeCode || ColumnType.LIST.getCode() == typeCode) {
            return DataType.OBJECT;
        } else {
            return DataType.STRING;
        }
    }

    /**
     * 根据列定义生成MySQL列类型
     */
    public static String toSqlType(Column column) {
        int length = column.getLength();
        ColumnType columnType = ColumnType.fromCode(column.getType());
        return switch (columnType) {
            case Id, Uid -> "char(24)";
            case String -> {
                // A zero or negative length means 24. Lengths up to 24 give a fixed char column
                // and longer ones give varchar: 10 gives char(10), 0 gives char(24), and 50 gives
                // varchar(50).
                int strLength = length > 0 ? length : 24;
                if (strLength > 24) {
                    yield "varchar(" + strLength + ")";
                } else {
                    yield "char(" + strLength + ")";
                }
            }
            case AutoInteger -> "int unsigned AUTO_INCREMENT";
            case Money, Date, LONG -> "bigint unsigned";
            case BOOLEAN, Integer -> "int unsigned";
            case Text -> "text";
            case Float -> "float unsigned";
            // Email defaults to 50 characters, and any other unlisted type defaults to
            // varchar(100).
            case Email -> "varchar(" + (length > 0 ? length : 50) + ")";
            case RichText, LIST, JSON -> "longtext";
            default -> "varchar(" + (length > 0 ? length : 100) + ')';
        };
    }
}
