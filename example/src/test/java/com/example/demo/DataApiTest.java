package com.example.demo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.velsavan.enums.ZenException;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class DataApiTest {

    @BeforeAll
    static void start() throws Exception {
        DemoServer.start();
    }

    private static JsonObject call(String api, String json) throws Exception {
        return DemoServer.post("/do/" + api, json, null);
    }

    private static JsonObject data(JsonObject result) {
        assertTrue(result.get("success").getAsBoolean(), result.toString());
        return result.getAsJsonObject("data");
    }

    @Test
    void everyApiTypeRunsOnMariaDb() throws Exception {
        call("put/shelf", "{\"id\":\"s1\",\"label\":\"Fiction\"}");
        String id = data(call("put/book", "{\"title\":\"Emma\",\"author\":\"Austen\",\"price\":9,\"shelfId\":\"s1\"}")).get("id").getAsString();
        call("put/book", "{\"title\":\"Persuasion\",\"author\":\"Austen\",\"price\":7}");
        JsonObject duplicate = call("put/book", "{\"title\":\"Emma\",\"author\":\"Austen\",\"price\":1}");
        assertEquals(ZenException.DUPLICATE.getMessage(), duplicate.get("message").getAsString());

        assertEquals("Emma", data(call("get/book", "{\"id\":\"" + id + "\"}")).get("title").getAsString());
        JsonArray list = call("list/book", "{\"author\":\"Austen\"}").getAsJsonArray("data");
        assertEquals("Persuasion", list.get(0).getAsJsonObject().get("title").getAsString());
        assertEquals(2, list.size());
        JsonObject page = data(call("select/book", "{\"author\":\"Austen\",\"pageSize\":1}"));
        assertEquals(2, page.get("total").getAsInt());
        assertEquals(1, page.getAsJsonArray("list").size());
        JsonObject join = data(call("join/book", "{\"author\":\"Austen\"}"));
        assertEquals("Fiction", join.getAsJsonArray("list").get(0).getAsJsonObject().get("labelLeft").getAsString());
        assertEquals(2, call("count/book", "{\"author\":\"Austen\"}").get("data").getAsInt());
        assertEquals(16, data(call("sum/book", "{\"author\":\"Austen\"}")).get("price").getAsInt());

        data(call("patch/book", "{\"id\":\"" + id + "\",\"price\":11}"));
        assertEquals(11, data(call("get/book", "{\"id\":\"" + id + "\"}")).get("price").getAsInt());
        String token = DemoServer.login(DemoServer.ADMIN, DemoServer.ADMIN_PASSWORD);
        data(DemoServer.post("/do/delete/book", "{\"id\":\"" + id + "\"}", token));
        assertNull(call("get/book", "{\"id\":\"" + id + "\"}").get("data"));
    }

    @Test
    void unknownApiAndRolesAreRefused() throws Exception {
        assertEquals(ZenException.ENGINE_API_NOT_FOUND.getMessage(), call("get/nothing", "{}").get("message").getAsString());
        assertEquals(ZenException.ENGINE_API_NOT_FOUND.getMessage(), call("book", "{}").get("message").getAsString());
        JsonObject anonymous = call("delete/book", "{\"id\":\"x\"}");
        assertFalse(anonymous.get("success").getAsBoolean());
        assertEquals(ZenException.NO_LOGIN.getAction().getValue(), anonymous.get("action").getAsInt());
        String token = DemoServer.login(DemoServer.ADMIN, DemoServer.ADMIN_PASSWORD);
        JsonObject tooLow = DemoServer.post("/do/get/secret", "{\"id\":\"x\"}", token);
        assertEquals(ZenException.NO_PERMISSION.getAction().getValue(), tooLow.get("action").getAsInt());
    }
}
