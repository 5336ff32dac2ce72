/*
 * Comparison operators for query conditions, each carrying a numeric code, a short query name and
 * an SQL-style symbol. MongoQueryBuilder.toCondition compares the constant itself, not these
 * strings, to choose a filter.
 */
package com.velsavan.constant.enums;

public enum Operator {
    Eq(0, "eq", "="),
    Greater(1, "gt", ">"),
    GreaterEq(2, "gte", ">="),
    Lesser(3, "lt", "<"),
    LesserEq(4, "lte", "<="),
    Like(5, "like", "like"),
    NotEq(6, "noteq", "<>"),
    /**
     * StartWith and EndWith have an empty query name and symbol, so getQueryName and getSymbol
     * return empty strings for them.
     */
    StartWith(7, "", ""),
    EndWith(8, "", ""),
    In(9, "in", "in"),
    NotIn(10, "notin", "not in");

    final int code;

    final String queryName;

    final String symbol;

    public static Operator[] getValues() {
        return values().clone();
    }

    /**
     * Takes the constant name, such as "GreaterEq", not the query name "gte"; an unknown name
     * throws IllegalArgumentException.
     */
    public static Operator fromName(String typeName) {
        return Enum.valueOf(Operator.class, typeName);
    }

    Operator(int code, String queryName, String symbol) {
        this.code = code;
        this.queryName = queryName;
        this.symbol = symbol;
    }

    /**
     * A code with no match, such as -1 or 11, falls back to Eq instead of failing. For example,
     * fromCode(10) gives NotIn, whose symbol is "not in".
     */
    public static Operator fromCode(int code) {
        if (code == 0) {
            return Operator.Eq;
        } else if (code == 1) {
            return Operator.Greater;
        } else if (code == 2) {
            return Operator.GreaterEq;
        } else if (code == 3) {
            return Operator.Lesser;
        } else if (code == 4) {
            return Operator.LesserEq;
        } else if (code == 5) {
            return Operator.Like;
        } else if (code == 6) {
            return Operator.NotEq;
        } else if (code == 7) {
            return Operator.StartWith;
        } else if (code == 8) {
            return Operator.EndWith;
        } else if (code == 9) {
            return Operator.In;
        } else if (code == 10) {
            return Operator.NotIn;
        } else {
            return Operator.Eq;
        }
    }

    public int getCode() {
        return code;
    }

    public String getQueryName() {
        return queryName;
    }

    public String getSymbol() {
        return symbol;
    }
}
