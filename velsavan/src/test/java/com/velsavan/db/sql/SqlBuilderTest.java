/*
 * Resolves request values against a nested condition group on a three-column book table with
 * QueryValueBuilder, then checks the WHERE and ORDER BY text that SqlBuilder produces. The tests
 * cover dropped and kept missing values, parenthesised groups and sort direction.
 */
package com.velsavan.db.sql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.velsavan.ZenData;
import com.velsavan.data.value.QueryValueBuilder;
import com.velsavan.domain.api.ApiSchema;
import com.velsavan.domain.api.Where;
import com.velsavan.domain.model.TableSchema;
import com.velsavan.kit.JsonKit;

import org.junit.jupiter.api.Test;

class SqlBuilderTest {
    /**
     * The table schema is parsed from JSON, and each column's type is a ColumnType code used when
     * values are resolved.
     */
    private static final TableSchema BOOK = JsonKit.parse("{\"name\":\"book\",\"columns\":["
            + "{\"name\":\"id\",\"type\":5},{\"name\":\"title\",\"type\":2},{\"name\":\"price\",\"type\":1}]}", TableSchema.class);

    // Like on title AND (price = ? OR id in the "ids" list)
    private static final Where GROUP = JsonKit.parse("{\"relate\":\"AND\",\"exprs\":["
            + "{\"column\":\"title\",\"operator\":5,\"from\":1},"
            + "{\"relate\":\"OR\",\"exprs\":[{\"column\":\"price\",\"operator\":0,\"from\":1},"
            + "{\"column\":\"id\",\"alias\":\"ids\",\"operator\":9,\"from\":1}]}]}", Where.class);

    /**
     * Builds request data as a ZenData from the given JSON text.
     */
    private static ZenData data(String json) {
        return new ZenData(JsonKit.parse(json), ZenData.create());
    }

    @Test
    void nestedGroupGivesParenthesisedWhere() {
        ZenData data = data("{\"title\":\"ab\",\"price\":3,\"ids\":[\"a1\",\"b2\"]}");
        // The inner OR group is parenthesised, and plain conditions become placeholders. The
        // in-list is read from the "ids" alias, not the column name, and is written inline as
        // quoted literals.
        String sql = SqlBuilder.buildWhere(QueryValueBuilder.buildWhereValue(GROUP, data, BOOK, true));
        assertEquals("`title` like ? AND (`price`=? OR `id` in ('a1','b2'))", sql);
    }

    @Test
    void missingValueIsDroppedOnlyWhenFailFreeNil() {
        // There is no title here, so the first condition of GROUP has no value.
        ZenData data = data("{\"price\":3,\"ids\":[\"a1\"]}");
        // With the last argument true, the condition missing its value is dropped and only the OR
        // group is left.
        assertEquals("(`price`=? OR `id` in ('a1'))",
                SqlBuilder.buildWhere(QueryValueBuilder.buildWhereValue(GROUP, data, BOOK, true)));
        // With false, the title condition stays as a placeholder even though no value was sent.
        assertEquals("`title` like ? AND (`price`=? OR `id` in ('a1'))",
                SqlBuilder.buildWhere(QueryValueBuilder.buildWhereValue(GROUP, data, BOOK, false)));
        // When no value is present and missing ones are dropped, nothing is left and the result is
        // null.
        assertNull(QueryValueBuilder.buildWhereValue(GROUP, data("{}"), BOOK, true));
    }

    @Test
    void orderByUsesSnakeNameAndDirection() {
        ApiSchema schema = JsonKit.parse("{\"order\":{\"name\":\"createGmt\",\"type\":1}}", ApiSchema.class);
        assertEquals(" ORDER BY `create_gmt` ASC", SqlBuilder.buildOrderBy(schema));
        // Type -1 gives DESC, and the name keeps its snake form.
        schema.getOrder().setType(-1);
        assertEquals(" ORDER BY `create_gmt` DESC", SqlBuilder.buildOrderBy(schema));
    }
}
