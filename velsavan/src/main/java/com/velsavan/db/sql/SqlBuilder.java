/*
 * Turns an ApiSchema and its WhereValue tree into SQL text for ORDER BY and WHERE clauses, and
 * binds values to a PreparedStatement. buildWhere writes one placeholder per leaf condition,
 * except In conditions, whose values go into the text as literals. bindParams binds the
 * MysqlParameter list from index 1 first and then hands the next index to bindWhere. bindWhere
 * walks the tree in the same order as buildWhere, so the statement's parameter placeholders must
 * come before its WHERE placeholders.
 */
package com.velsavan.db.sql;

import com.google.gson.JsonElement;
import com.velsavan.ZenData;
import com.velsavan.constant.enums.ColumnType;
import com.velsavan.constant.enums.DataType;
import com.velsavan.constant.enums.Operator;
import com.velsavan.api.entity.MysqlParameter;
import com.velsavan.data.value.ColumnValueConverter;
import com.velsavan.domain.api.ApiSchema;
import com.velsavan.domain.api.Parameter;
import com.velsavan.domain.api.WhereValue;
import com.velsavan.domain.model.Column;
import com.velsavan.domain.model.Order;
import com.velsavan.kit.DateKit;
import com.velsavan.kit.JsonKit;
import com.velsavan.kit.PatternKit;
import com.velsavan.kit.StringKit;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

public class SqlBuilder {
    /**
     * 生成 Order By 语句
     */
    public static String buildOrderBy(ApiSchema schema) {
        // Returns null when there is no order or no order name, so callers must check before
        // appending.
        Order order = schema.getOrder();
        if (order == null || order.getName() == null) {
            return null;
        }
        // The API field name goes through StringKit.toSnakeName before quoting, so the clause uses
        // the column form of the name.
        String name = StringKit.toSnakeName(order.getName());
        // Only type 1 gives ASC. Every other value, including 0, falls through to DESC.
        if (order.getType() == 1) {
            return " ORDER BY " + quoteName(name) + " ASC";
        }
        return " ORDER BY " + quoteName(name) + " DESC";
    }

    /**
     * 以反引号包裹字段名，名称中的反引号按 MySQL 规则转义
     */
    private static String quoteName(String name) {
        // String.valueOf turns a null name into the text "null" instead of throwing. Backticks are
        // doubled, so a`b becomes `a``b`.
        return "`" + String.valueOf(name).replace("`", "``") + "`";
    }

    /**
     * 构建SQL参数
     */
    public static List<MysqlParameter> buildParams(ApiSchema schema, ZenData body) {
        List<MysqlParameter> params = new ArrayList<>();

        // Parameters whose body value is null are skipped, so the list holds only present values,
        // in schema order.
        for (Parameter parameter : schema.getParams()) {
            Object val = body.get(parameter);
            if (val == null) {
                continue;
            }
            Column col = body.getTableSchema().getColumn(parameter.getName());
            // The binding type is the table column's type code, not anything from the parameter,
            // so bindParams converts by the column's declared type.
            params.add(new MysqlParameter(parameter, val, col.getType()));
        }

        return params;
    }

    /**
     * 绑定参数到语句，按SQL语句顺序
     */
    public static void bindParams(PreparedStatement statement, List<MysqlParameter> list, WhereValue where) {
        try {
            // JDBC indexes start at 1. After the loop, index points at the first WHERE
            // placeholder.
            int index = 1;
            if (list != null) {
                for (MysqlParameter mysqlParameter : list) {
                    // ColumnValueConverter maps the stored column type code to the DataType that
                    // picks the setter below.
                    DataType type = ColumnValueConverter.toValueType(mysqlParameter.getType());
                    Object value = mysqlParameter.getValue();
                    switch (type) {
                        case INT:
                            // A null INT or LONG binds 0, not SQL NULL.
                            statement.setInt(index, value == null ? 0 : (int) value);
                            break;
                        case LONG:
                            statement.setLong(index, value == null ? 0 : (Long) value);
                            break;
                        // DATE and FLOAT values that are not already Long or Float are parsed from
                        // toString(), so they must be non-null. DATE is bound here as a plain
                        // long.
                        case DATE:
                            if (value instanceof Long) {
                                statement.setLong(index, (Long) value);
                            } else {
                                statement.setLong(index, Long.parseLong(value.toString()));
                            }
                            break;
                        case FLOAT:
                            if (value instanceof Float) {
                                statement.setFloat(index, (float) value);
                            } else {
                                statement.setFloat(index, Float.parseFloat(value.toString()));
                            }
                            break;
                        // OBJECT and all other types bind the string form, and null binds SQL
                        // NULL.
                        case OBJECT:
                            if (value == null) {
                                statement.setString(index, null);
                            } else {
                                statement.setString(index, value.toString());
                            }
                            break;
                        default:
                            statement.setString(index, value == null ? null : value.toString());
                            break;
                    }
                    index++;
                }
            }
            // With a null where, only the list is bound. The statement then must contain exactly
            // list.size() placeholders.
            if (where != null) {
                bindWhere(index, statement, where);
            }
        } catch (SQLException e) {
            // SQLException is rethrown unchecked, so callers cannot tell a bind failure apart from
            // other runtime errors.
            throw new RuntimeException(e);
        }
    }

    /**
     * 绑定 WHERE 参数，返回下一个参数位置
     */
    private static int bindWhere(int index, PreparedStatement statement, WhereValue where) {
        // A leaf without children becomes a one-item list, as in buildWhere, so both methods visit
        // conditions in the same order.
        List<WhereValue> list = where.getChildren();
        if (list == null) {
            list = new ArrayList<>();
            list.add(where);
        }
        try {
            for (WhereValue whereValue : list) {
                // 括号形式的参数化，递归
                if (whereValue.getChildren() != null && !whereValue.getChildren().isEmpty()) {
                    // The recursive call returns the next free index, so siblings after a nested
                    // group keep counting from where the group stopped.
                    index = bindWhere(index, statement, whereValue);
                    continue;
                }
                DataType type = ColumnValueConverter.toValueType(whereValue.getType());
                Object value = whereValue.getValue();
                // Null values bind SQL NULL to the placeholder that buildWhere wrote for them. In
                // conditions bind nothing and do not advance the index: their values are written
                // into the SQL text by buildWhere.
                if (value == null) {
                    statement.setNull(index++, Types.NULL);
                    continue;
                }
                // This check comes after the null check, so an In condition with a null value
                // still binds a NULL and moves the index.
                if (Operator.In == whereValue.getOperator()) {
                    continue;
                }
                switch (type) {
                    case INT:
                        // These casts need the value already in the matching Java type. An
                        // Integer-typed value given as a Long or a String fails the cast here.
                        statement.setInt(index, (int) value);
                        break;
                    case LONG:
                        statement.setLong(index, (Long) value);
                        break;
                    case DATE:
                        // Unlike bindParams, DATE here binds a java.sql.Date built from
                        // DateKit.toUnix seconds.
                        statement.setDate(index, new Date(DateKit.toUnix(value) * 1000));
                        break;
                    case FLOAT:
                        statement.setFloat(index, (Float) value);
                        break;
                    case OBJECT:
                        statement.setObject(index, value);
                        break;
                    // The default branch needs a String value. Like wraps it on both sides, so
                    // "ab" binds "%ab%" and matches anywhere in the column.
                    default:
                        String val = (String) value;
                        if (Operator.Like == whereValue.getOperator()) {
                            statement.setString(index, "%" + val + "%");
                        } else {
                            statement.setString(index, val);
                        }
                        break;
                }
                index++;
            }
            // The returned index lets the caller or an outer recursion level bind any following
            // conditions.
            return index;
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * 生成 WHERE 语句体
     */
    public static String buildWhere(WhereValue where) {
        // A null where yields null rather than an empty string, so callers decide whether to write
        // WHERE at all.
        if (where == null) {
            return null;
        }
        List<WhereValue> list = where.getChildren();
        if (list == null) {
            list = new ArrayList<>();
            list.add(where);
        }
        int size = list.size();
        // One slot per child keeps the output positions in the same order as the children, which
        // bindWhere relies on.
        String[] array = new String[list.size()];
        for (int i = 0; i < size; i++) {
            WhereValue whereValue = list.get(i);
            // 括号形式的参数化，递归
            if (whereValue.getChildren() != null && !whereValue.getChildren().isEmpty()) {
                // A child with its own children becomes a parenthesised group joined by that
                // child's own relate, so mixed AND/OR trees keep their grouping.
                array[i] = "(" + buildWhere(whereValue) + ")";
                continue;
            }
            Operator operator = whereValue.getOperator();
            if (Operator.Eq == operator) {
                // Each comparison writes the quoted column name and one placeholder, for example
                // name "age" with Greater gives "`age`>?".
                array[i] = quoteName(whereValue.getName()) + "=?";
            } if (Operator.Greater == operator) {
                array[i] = quoteName(whereValue.getName()) + ">?";
            } else if (Operator.GreaterEq == operator) {
                array[i] = quoteName(whereValue.getName()) + ">=?";
            } else if (Operator.Lesser == operator) {
                array[i] = quoteName(whereValue.getName()) + "<?";
            } else if (Operator.LesserEq == operator) {
                array[i] = quoteName(whereValue.getName()) + "<=?";
            } else if (Operator.Like == operator) {
                // The pattern text is left to bindWhere, which wraps the value in percent signs.
                array[i] = quoteName(whereValue.getName()) + " like ?";
            } else if (Operator.In == operator) {
                // In values come from a JSON array and are written as literals, not placeholders.
                // For an Integer column, "[1,2]" gives "`id` in (1,2)". For other types, only
                // items that pass PatternKit.isSnowId get a quoted literal.
                List<JsonElement> items = JsonKit.parseAsArray(whereValue.getValue().toString()).asList();
                String[] inValues = new String[items.size()];
                if (ColumnType.Integer.getCode() == whereValue.getType()) {
                    for (int j = 0; j < items.size(); j++) {
                        // getAsInt turns each JSON element into a plain number, so Integer In
                        // lists are written without quotes.
                        inValues[j] = items.get(j).getAsInt() + "";
                    }
                } else {
                    for (int j = 0; j < items.size(); j++) {
                        String t = items.get(j).getAsString();
                        if (PatternKit.isSnowId(t)) {
                            inValues[j] = "'" + t + "'";
                        }
                    }
                }
                // The literals are joined with commas, so an In condition adds no placeholder and
                // bindWhere skips it.
                array[i] = quoteName(whereValue.getName()) + " in (" + String.join(",", inValues) + ")";
            }
        }
        // Siblings are joined by this level's relate with spaces around it. Two children "`a`=?"
        // and "`b`>?" with relate AND give "`a`=? AND `b`>?". A single leaf is returned without
        // any relate text.
        return String.join(" " + where.getRelate() + " ", array);
    }
}
