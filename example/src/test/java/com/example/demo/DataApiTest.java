/*
 * Exercises the data API under /do/<type>/<api> against the database of the install. First each
 * API type is called on book rows. Next, empty inputs and hand-built schemas run straight through
 * ZenEngine. Last come the refusals for unknown APIs and missing roles. Rows accumulate on the
 * shared server, so the checks filter by author or compare the calls with each other instead of
 * using fixed totals.
 */
package com.example.demo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.velsavan.ZenData;
import com.velsavan.ZenEngine;
import com.velsavan.domain.PageEntity;
import com.velsavan.domain.api.ApiSchema;
import com.velsavan.domain.api.JoinSchema;
import com.velsavan.enums.ZenException;
import com.velsavan.kit.JsonKit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class DataApiTest {

    @BeforeAll
    static void start() throws Exception {
        DemoServer.start();
    }

    /**
     * Posts without a token; the calls that need a role log in and post on their own.
     */
    private static JsonObject call(String api, String json) throws Exception {
        return DemoServer.post("/do/" + api, json, null);
    }

    /**
     * Wraps parsed JSON as request data, with a fresh ZenData.create() as the second argument, for
     * engine calls that skip HTTP.
     */
    private static ZenData input(String json) {
        return new ZenData(JsonKit.parse(json), ZenData.create());
    }

    /**
     * Fails with the whole answer as the message when success is false, so a refused call shows
     * why.
     */
    private static JsonObject data(JsonObject result) {
        assertTrue(result.get("success").getAsBoolean(), result.toString());
        return result.getAsJsonObject("data");
    }

    @Test
    void everyApiTypeRunsOnMariaDb() throws Exception {
        // Shelf s1 gives the join below a left row with the label Fiction.
        call("put/shelf", "{\"id\":\"s1\",\"label\":\"Fiction\"}");
        String id = data(call("put/book", "{\"title\":\"Emma\",\"author\":\"Austen\",\"price\":9,\"shelfId\":\"s1\"}")).get("id").getAsString();
        call("put/book", "{\"title\":\"Persuasion\",\"author\":\"Austen\",\"price\":7}");
        // Repeating title and author is refused with the DUPLICATE message, even though the price
        // differs.
        JsonObject duplicate = call("put/book", "{\"title\":\"Emma\",\"author\":\"Austen\",\"price\":1}");
        assertEquals(ZenException.DUPLICATE.getMessage(), duplicate.get("message").getAsString());

        assertEquals("Emma", data(call("get/book", "{\"id\":\"" + id + "\"}")).get("title").getAsString());
        // The later Persuasion is expected first in the list, ahead of Emma.
        JsonArray list = call("list/book", "{\"author\":\"Austen\"}").getAsJsonArray("data");
        assertEquals("Persuasion", list.get(0).getAsJsonObject().get("title").getAsString());
        assertEquals(2, list.size());
        // pageSize 1 cuts the page list to one row, while total still counts both Austen books.
        JsonObject page = data(call("select/book", "{\"author\":\"Austen\",\"pageSize\":1}"));
        assertEquals(2, page.get("total").getAsInt());
        assertEquals(1, page.getAsJsonArray("list").size());
        JsonObject join = data(call("join/book", "{\"author\":\"Austen\"}"));
        // The first joined row carries the shelf's label as labelLeft.
        assertEquals("Fiction", join.getAsJsonArray("list").get(0).getAsJsonObject().get("labelLeft").getAsString());
        assertEquals(2, call("count/book", "{\"author\":\"Austen\"}").get("data").getAsInt());
        // sum adds the prices of the Austen books: 9 plus 7 is 16.
        assertEquals(16, data(call("sum/book", "{\"author\":\"Austen\"}")).get("price").getAsInt());

        // The patch changes only the price; the get then reads 11.
        data(call("patch/book", "{\"id\":\"" + id + "\",\"price\":11}"));
        assertEquals(11, data(call("get/book", "{\"id\":\"" + id + "\"}")).get("price").getAsInt());
        // delete needs a logged-in user, unlike the other calls in this test.
        String token = DemoServer.login(DemoServer.ADMIN, DemoServer.ADMIN_PASSWORD);
        data(DemoServer.post("/do/delete/book", "{\"id\":\"" + id + "\"}", token));
        // A deleted id reads back as success with no data field.
        assertNull(call("get/book", "{\"id\":\"" + id + "\"}").get("data"));
    }

    @Test
    void missingValuesAndEmptyWheres() throws Exception {
        // a condition whose value is missing matches nothing instead of failing
        JsonObject none = call("get/book", "{}");
        assertTrue(none.get("success").getAsBoolean(), none.toString());
        assertNull(none.get("data"));
        // A Poetry shelf and a Morrison book give the two-sided join at the end a row that matches
        // on both sides.
        call("put/shelf", "{\"id\":\"s2\",\"label\":\"Poetry\"}");
        call("put/book", "{\"title\":\"Beloved\",\"author\":\"Morrison\",\"price\":4,\"shelfId\":\"s2\"}");
        // no where: every row
        JsonObject all = data(call("select/book", "{\"pageSize\":100}"));
        int sum = 0;
        for (JsonElement book : all.getAsJsonArray("list")) {
            sum += book.getAsJsonObject().get("price").getAsInt();
        }
        // count, sum and join with empty input are each expected to cover the same rows as the
        // unfiltered select.
        assertEquals(all.get("total").getAsLong(), call("count/book", "{}").get("data").getAsLong());
        assertEquals(sum, data(call("sum/book", "{}")).get("price").getAsInt());
        assertEquals(all.get("total").getAsLong(), data(call("join/book", "{}")).get("total").getAsLong());
        ZenEngine engine = new ZenEngine();
        // A schema parsed by hand runs without a where, and the single row it returns must carry
        // the title named in outputs.
        ApiSchema first = JsonKit.parse("{\"type\":\"get\",\"table\":\"book\",\"outputs\":[\"title\"]}", ApiSchema.class);
        assertTrue(((JsonObject) engine.execute(first, input("{}")).getData()).has("title"));
        // a condition on each side of a join
        JoinSchema both = JsonKit.parse("{\"type\":\"join\",\"table\":\"book\",\"left\":\"shelf\",\"relate\":{\"column\":\"shelf_id\",\"leftColumn\":\"id\"},"
                + "\"where\":{\"column\":\"author\",\"operator\":0,\"from\":1},\"leftWhere\":{\"column\":\"label\",\"operator\":0,\"from\":1},"
                + "\"outputs\":[\"title\"],\"leftOutput\":[\"label\"]}", JoinSchema.class);
        // The author filters the book side and the label filters the shelf side, both from the
        // input; only Beloved on Poetry matches both, so total is 1.
        PageEntity<?> page = (PageEntity<?>) engine.execute(both, input("{\"author\":\"Morrison\",\"label\":\"Poetry\"}")).getData();
        assertEquals(1, page.getTotal());
    }

    @Test
    void unknownApiAndRolesAreRefused() throws Exception {
        // An api name with no schema and a path with no type both give ENGINE_API_NOT_FOUND.
        assertEquals(ZenException.ENGINE_API_NOT_FOUND.getMessage(), call("get/nothing", "{}").get("message").getAsString());
        assertEquals(ZenException.ENGINE_API_NOT_FOUND.getMessage(), call("book", "{}").get("message").getAsString());
        // delete without a token fails with the NO_LOGIN action code.
        JsonObject anonymous = call("delete/book", "{\"id\":\"x\"}");
        assertFalse(anonymous.get("success").getAsBoolean());
        assertEquals(ZenException.NO_LOGIN.getAction().getValue(), anonymous.get("action").getAsInt());
        String token = DemoServer.login(DemoServer.ADMIN, DemoServer.ADMIN_PASSWORD);
        // The secret api asks for more than the administrator's token satisfies, so the answer
        // carries NO_PERMISSION.
        JsonObject tooLow = DemoServer.post("/do/get/secret", "{\"id\":\"x\"}", token);
        assertEquals(ZenException.NO_PERMISSION.getAction().getValue(), tooLow.get("action").getAsInt());
    }
}
