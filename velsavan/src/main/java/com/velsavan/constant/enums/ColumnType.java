package com.velsavan.constant.enums;

public enum ColumnType {
    Integer(1),
    String(2),
    Float(3),
    Text(4),
    Id(5),
    Date(6),
    Money(7),
    Uid(8),
    Email(9),
    RichText(10),
    Password(11),
    JSON(12),
    /**
     * Declaration order differs from code order (LIST 15 comes before AutoInteger 13), so
     * ordinal() does not track the code.
     */
    LIST(15),
    AutoInteger(13),
    BOOLEAN(14),
    LONG(16);


    final int code;

    public static ColumnType[] getValues() {
        return values().clone();
    }

    public static ColumnType fromName(String typeName) {
        return Enum.valueOf(ColumnType.class, typeName);
    }

    /**
     * Maps a code back through explicit cases. Codes 12 and 15 both yield JSON, and any unlisted
     * code, such as 0 or 99, yields String rather than failing.
     */
    public static ColumnType fromCode(int code) {
        switch (code) {
            case 1:
                return ColumnType.Integer;
            case 2:
                return ColumnType.String;
            case 3:
                return ColumnType.Float;
            case 4:
                return ColumnType.Text;
            case 5:
                return ColumnType.Id;
            case 6:
                return ColumnType.Date;
            case 7:
                return ColumnType.Money;
            case 8:
                return ColumnType.Uid;
            case 9:
                return ColumnType.Email;
            case 10:
                return ColumnType.RichText;
            case 11:
                return ColumnType.Password;
            case 13:
                return ColumnType.AutoInteger;
            case 12:
            case 15:
                return ColumnType.JSON;
            case 14:
                return ColumnType.BOOLEAN;
            case 16:
                return ColumnType.LONG;
            default:
                return ColumnType.String;
        }
    }

    ColumnType(int code) {
        this.code = code;
    }

    public String toString() {
        return code + "";
    }

    public int getCode() {
        return code;
    }
}
