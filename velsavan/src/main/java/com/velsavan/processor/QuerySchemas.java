/*
 * Builds ApiSchema query descriptions for a table: two fixed list queries returning id and title,
 * one filtered on title with the Like operator and one on id with the In operator, plus a
 * uniqueness check. isUnique reads index metadata from AppConfig and turns the first qualifying
 * unique index into an AND of equality conditions. It then fills those conditions with values from
 * the supplied data and asks ZenContext for a matching count.
 */
package com.velsavan.processor;

import com.velsavan.ZenData;
import com.velsavan.config.AppConfig;
import com.velsavan.constant.ReservedField;
import com.velsavan.constant.enums.IndexType;
import com.velsavan.constant.enums.Operator;
import com.velsavan.domain.api.ApiSchema;
import com.velsavan.domain.api.Where;
import com.velsavan.domain.model.Index;
import com.velsavan.domain.model.Order;
import com.velsavan.kit.StringKit;

import java.util.ArrayList;
import java.util.List;

public class QuerySchemas {
    private QuerySchemas() {

    }

    public static ApiSchema keywordListSchema(String table) {
        var schema = new ApiSchema();
        schema.setTable(table);
        schema.setType("list");
        var order = new Order();
        order.setName("id");
        // Both list schemas order on id; type -1 here versus 1 in idListSchema is the only
        // difference in their ordering.
        order.setType(-1);
        schema.setOrder(order);
        schema.setOutputs(List.of("id", "title"));
        // The single condition applies the Like operator to column title and carries the alias
        // keyword.
        var where = new Where();
        where.setColumn("title");
        where.setAlias("keyword");
        where.setOperator(Operator.Like.getCode());
        where.setFrom(ReservedField.MODE_ONE);
        schema.setWhere(where);
        return schema;
    }

    public static ApiSchema idListSchema(String table) {
        var schema = new ApiSchema();
        schema.setTable(table);
        schema.setType("list");
        var order = new Order();
        order.setName("id");
        order.setType(1);
        schema.setOrder(order);
        schema.setOutputs(List.of("id", "title"));
        // Same shape as keywordListSchema, but matches column id with the In operator under the
        // alias list.
        var where = new Where();
        where.setColumn("id");
        where.setAlias("list");
        where.setOperator(Operator.In.getCode());
        where.setFrom(ReservedField.MODE_ONE);
        schema.setWhere(where);
        return schema;
    }

    public static boolean isUnique(String table, ZenData data) {
        var tableSchema = AppConfig.getTableSchema(table);
        var indices = tableSchema.getIndices();
        // A table without indices has nothing to collide on, so it counts as unique.
        if (indices == null || indices.isEmpty())
            return true;
        List<Where> exprs = new ArrayList<>();
        var keyData = ZenData.create();
        // Only the first unique index spanning at least two columns is checked
        for (Index index : indices) {
            if (index.getIndex() != IndexType.Unique)
                continue;
            var columns = index.getColumns();
            // Single-column unique indices are skipped, so a table whose unique indices all have
            // one column builds fewer than two conditions and is reported unique below.
            if (columns.size() < 2)
                continue;
            for (String column : columns) {
                var ele = new Where();
                ele.setColumn(column);
                ele.setFrom(ReservedField.MODE_ONE);
                ele.setOperator(Operator.Eq.getCode());
                exprs.add(ele);
                // Values are read from data under the camel-case form of the column name produced
                // by StringKit.toCamelCase, so data must be keyed that way rather than by raw
                // column names.
                var key = StringKit.toCamelCase(column);
                keyData.put(key, data.get(key));
            }
            break;
        }
        if (exprs.size() < 2) {
            return true;
        }
        var schema = new ApiSchema();
        schema.setTable(table);
        schema.setType("count");
        var where = new Where();
        where.setRelate("AND");
        where.setExprs(exprs);
        schema.setWhere(where);
        // keyData is validated against the count schema before the query runs; the record is
        // unique only when no row matches all columns of the index at once.
        keyData.validate(schema);
        return ZenContext.getContext().count(schema, keyData) == 0;
    }
}
