/*
 * Checks that a nested Where tree, filled with values from a JSON request, turns into the expected
 * MongoDB filter, and that boolean values are written as ints. BOOK and GROUP are parsed once from
 * JSON. filter() binds a request to GROUP through QueryValueBuilder and passes the result to
 * MongoQueryBuilder. Filters are compared as rendered BsonDocuments, so two filters built in
 * different ways match by content.
 */
package com.velsavan.mongo;

import static com.mongodb.client.model.Filters.and;
import static com.mongodb.client.model.Filters.eq;
import static com.mongodb.client.model.Filters.in;
import static com.mongodb.client.model.Filters.or;
import static com.mongodb.client.model.Filters.regex;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gson.JsonPrimitive;
import com.velsavan.ZenData;
import com.velsavan.data.value.ColumnValueConverter;
import com.velsavan.data.value.QueryValueBuilder;
import com.velsavan.domain.api.ParameterValue;
import com.velsavan.domain.api.Where;
import com.velsavan.domain.model.TableSchema;
import com.velsavan.kit.JsonKit;

import java.util.List;
import java.util.regex.Pattern;

import org.bson.conversions.Bson;
import org.junit.jupiter.api.Test;

class MongoQueryBuilderTest {
    private static final TableSchema BOOK = JsonKit.parse("{\"name\":\"book\",\"columns\":[{\"name\":\"id\",\"type\":5},"
            + "{\"name\":\"title\",\"type\":2},{\"name\":\"price\",\"type\":1},{\"name\":\"sold\",\"type\":14}]}", TableSchema.class);

    // Like on title AND (price = ? OR id in the "ids" list)
    private static final Where GROUP = JsonKit.parse("{\"relate\":\"AND\",\"exprs\":["
            + "{\"column\":\"title\",\"operator\":5,\"from\":1},"
            + "{\"relate\":\"OR\",\"exprs\":[{\"column\":\"price\",\"operator\":0,\"from\":1},"
            + "{\"column\":\"id\",\"alias\":\"ids\",\"operator\":9,\"from\":1}]}]}", Where.class);

    private static Bson filter(String json) {
        return MongoQueryBuilder.toFilter(QueryValueBuilder.buildWhereValue(GROUP, new ZenData(JsonKit.parse(json), ZenData.create()), BOOK, true));
    }

    @Test
    void nestedGroupsKeepTheirConditions() {
        // The id column is queried as Mongo's _id, and its values come from the request key "ids"
        // given as the alias, not from "id".
        Bson priceOrIds = or(eq("price", 3), in("_id", List.of("a1", "b2")));
        // A like condition becomes a case-insensitive regex wrapped in ^.* and .*$, with the input
        // quoted, so "ab" matches anywhere in the title and any regex characters in it are taken
        // literally.
        Bson title = regex("title", Pattern.compile("^.*" + Pattern.quote("ab") + ".*$", Pattern.CASE_INSENSITIVE));
        assertEquals(and(title, priceOrIds).toBsonDocument(), filter("{\"title\":\"ab\",\"price\":3,\"ids\":[\"a1\",\"b2\"]}").toBsonDocument());
        // With no title in the request, that condition is dropped and the AND left with one child
        // reduces to the OR itself.
        assertEquals(priceOrIds.toBsonDocument(), filter("{\"price\":3,\"ids\":[\"a1\",\"b2\"]}").toBsonDocument());
    }

    @Test
    void booleanValuesAreStoredAsInts() {
        ParameterValue sold = new ParameterValue();
        sold.setName("sold");
        sold.setValue(true);
        assertEquals(1, MongoQueryBuilder.toDocument(List.of(sold), BOOK).get("sold"));
        assertEquals(0, ColumnValueConverter.fromJsonValue(new JsonPrimitive(false), BOOK.getColumn("sold")));
    }
}
