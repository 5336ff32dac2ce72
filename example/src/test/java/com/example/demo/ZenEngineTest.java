/*
 * Calls ZenEngine directly, without HTTP: puts two books by API name and by schema, then reads
 * them back as entities and as JSON rows. It also checks the answers for an unknown API, a missing
 * id and an empty id list.
 */
package com.example.demo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.google.gson.JsonObject;
import com.velsavan.ZenData;
import com.velsavan.ZenEngine;
import com.velsavan.config.AppConfig;
import com.velsavan.enums.ZenException;
import com.velsavan.kit.JsonKit;

import java.util.List;

import lombok.Data;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ZenEngineTest {

    @Data
    public static class Book {
        private String id;
        private String title;
        private int price;
    }

    @BeforeAll
    static void start() throws Exception {
        DemoServer.start();
    }

    private static ZenData data(String json) {
        return new ZenData(JsonKit.parse(json), ZenData.create());
    }

    @Test
    void executesAndReadsEntities() {
        ZenEngine engine = new ZenEngine();
        // An API can be run by its name or by its schema object, and both give the generated id in
        // the result map.
        String a = engine.execute("put/book", data("{\"title\":\"Ulysses\",\"author\":\"Joyce\",\"price\":20}")).getMap().get("id").toString();
        String b = engine.execute(AppConfig.getApiSchema("put/book"), data("{\"title\":\"Dubliners\",\"author\":\"Joyce\",\"price\":8}"))
                .getMap().get("id").toString();
        // An unknown API returns a result carrying the ENGINE_API_NOT_FOUND message; no exception
        // is thrown.
        assertEquals(ZenException.ENGINE_API_NOT_FOUND.getMessage(), engine.execute("put/nothing", data("{}")).getMessage());

        assertEquals("Ulysses", engine.getEntity("book", a, Book.class).getTitle());
        assertNull(engine.getEntity("book", "missing", Book.class));
        List<Book> books = engine.selectEntityByIds("book", List.of(a, b), Book.class);
        // The sum 20 + 8 = 28 holds whichever order the two books come back in.
        assertEquals(28, books.get(0).getPrice() + books.get(1).getPrice());
        List<JsonObject> rows = engine.selectByIds("book", List.of(b));
        assertEquals("Dubliners", rows.get(0).get("title").getAsString());
        // An empty id list gives null, not an empty list.
        assertNull(engine.selectByIds("book", List.of()));
    }
}
