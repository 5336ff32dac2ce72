/*
 * Drives every data API type (put, get, list, select, join, count, sum, patch, delete) against the
 * book and shelf schemas on MongoDB. It also checks that OptimizeKit exports the schemas as config
 * files, that schema indices can be created and dropped on a collection, and that a tenant's
 * database is dropped. The CRUD test depends on its own order: later calls read the rows that
 * earlier puts created.
 */
package com.example.demo;

import static com.example.demo.DemoServer.message;
import static com.example.demo.DemoServer.post;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.mongodb.MongoWriteException;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoCollection;
import com.velsavan.config.AppConfig;
import com.velsavan.domain.Tenant;
import com.velsavan.enums.ZenException;
import com.velsavan.kit.OptimizeKit;
import com.velsavan.mongo.MongoIndexManager;
import com.velsavan.mongo.MongoManager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.bson.Document;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Runs in its own JVM with env=LOCAL_DEV (see the example's pom): the data API answers from the
 * MongoDB stand-in, with the schemas read from thor_api and thor_table.
 */
class LocalDevTest {

    @BeforeAll
    static void start() throws Exception {
        DemoServer.start();
    }

    /**
     * Asserts success and prints the whole response if it fails, then returns only the data
     * object. Calls whose data is an array or a number read the response directly.
     */
    private static JsonObject data(JsonObject result) {
        assertTrue(result.get("success").getAsBoolean(), result.toString());
        return result.getAsJsonObject("data");
    }

    @Test
    void everyApiTypeRunsOnMongo() throws Exception {
        // A shelf put without an id is refused with "primary key cannot be empty". The book puts
        // below have no id and get a generated one, so only the shelf needs a caller-supplied key.
        assertEquals("主键不能为空", message(post("/do/put/shelf", "{\"label\":\"No id\"}", null)));
        post("/do/put/shelf", "{\"id\":\"s1\",\"label\":\"Fiction\"}", null);
        String id = data(post("/do/put/book", "{\"title\":\"Emma\",\"author\":\"Austen\",\"price\":9,\"shelfId\":\"s1\"}", null)).get("id").getAsString();
        post("/do/put/book", "{\"title\":\"Persuasion\",\"author\":\"Austen\",\"price\":7}", null);
        // A second book with the same title and author is refused as DUPLICATE. The index test at
        // 179 shows that the book schema has a unique index over these two fields.
        assertEquals(ZenException.DUPLICATE.getMessage(), message(post("/do/put/book", "{\"title\":\"Emma\",\"author\":\"Austen\"}", null)));

        assertEquals("Emma", data(post("/do/get/book", "{\"id\":\"" + id + "\"}", null)).get("title").getAsString());
        assertEquals(2, post("/do/list/book", "{\"author\":\"Austen\"}", null).getAsJsonArray("data").size());
        JsonObject page = data(post("/do/select/book", "{\"author\":\"Austen\",\"pageSize\":1}", null));
        // With pageSize 1 the page holds one row, but total still counts every match: Emma and
        // Persuasion give 2.
        assertEquals(2, page.get("total").getAsInt());
        JsonObject join = data(post("/do/join/book", "{\"author\":\"Austen\"}", null));
        // The first joined row is expected to be Emma, the only book with shelfId s1. Its
        // labelLeft comes from that shelf's label, "Fiction".
        assertEquals("Fiction", join.getAsJsonArray("list").get(0).getAsJsonObject().get("labelLeft").getAsString());
        assertEquals(2, post("/do/count/book", "{\"author\":\"Austen\"}", null).get("data").getAsInt());
        // Sums price over the Austen books: 9 + 7 = 16.
        assertEquals(16, data(post("/do/sum/book", "{\"author\":\"Austen\"}", null)).get("price").getAsInt());

        data(post("/do/patch/book", "{\"id\":\"" + id + "\",\"price\":11}", null));
        assertEquals(11, data(post("/do/get/book", "{\"id\":\"" + id + "\"}", null)).get("price").getAsInt());
        // Patching a shelf needs an update time ("update time cannot be empty"), while the book
        // patch at 145 succeeds without one.
        assertEquals("更新时间不能为空", message(post("/do/patch/shelf", "{\"id\":\"s1\",\"label\":\"Novels\"}", null)));
        // Only the delete call carries the admin token; every other call in this test is sent with
        // no token.
        data(post("/do/delete/book", "{\"id\":\"" + id + "\"}", DemoServer.admin()));
        // Once the book is deleted, a get still answers but has no data field.
        assertNull(post("/do/get/book", "{\"id\":\"" + id + "\"}", null).get("data"));
    }

    @Test
    void rebuildExportsTheThorTables() throws Exception {
        Path settings = Path.of("/etc/zeto/zen.properties");
        // The test writes a real file at a fixed system path, so it is skipped rather than
        // overwrite one that exists. The run also needs permission to create /etc/zeto.
        Assumptions.assumeFalse(Files.exists(settings), "a real /etc/zeto/zen.properties is left alone");
        Path project = Files.createTempDirectory("export");
        Files.createDirectories(project.resolve("src/main/resources"));
        Files.createDirectories(settings.getParent());
        Files.writeString(settings, "dbHost=jdbc:mysql://" + DemoServer.DB_HOST + ":3306/" + DemoServer.DB
                + "\ndbUser=" + DemoServer.DB_USER + "\ndbPasswd=" + DemoServer.DB_PASSWD + "\n");
        try {
            // The finally block removes the settings file even when the export throws, so the file
            // never outlives the test.
            OptimizeKit.execute("com.example.demo", "target/classes", project.toFile(), true);
        } finally {
            Files.delete(settings);
        }
        Path config = project.resolve("src/main/resources/config");
        assertTrue(Files.readString(config.resolve("tables")).contains("\"name\":\"shelf\""));
        assertTrue(Files.readString(config.resolve("put/book")).contains("\"longid\""));
        assertTrue(Files.readString(config.resolve("menus")).contains("\"settings\""));
        assertTrue(Files.readString(config.resolve("app")).startsWith("{\"tag\":"));
    }

    @Test
    void indexesAndTenantsOnTheSameServer() {
        MongoIndexManager indexes = new MongoIndexManager();
        // The book schema's indices are applied to the shelf collection. The second insert with
        // the same title and author then fails, which shows one index is unique over those fields.
        indexes.createIndexes("shelf", AppConfig.getTableSchema("book").getIndices());
        MongoCollection<Document> shelf = MongoManager.getCollection("shelf");
        shelf.insertOne(new Document("_id", "a").append("title", "T").append("author", "A"));
        assertThrows(MongoWriteException.class, () -> shelf.insertOne(new Document("_id", "b").append("title", "T").append("author", "A")));
        indexes.dropIndexes("shelf");
        // After dropIndexes only the default _id index is left, so the same duplicate insert now
        // succeeds.
        assertEquals(1, shelf.listIndexes().into(new ArrayList<>()).size(), "only _id is left");
        shelf.insertOne(new Document("_id", "b").append("title", "T").append("author", "A"));

        Tenant tenant = new Tenant();
        tenant.setApp("demo");
        tenant.setName("eu");
        MongoClient client = MongoClients.create(AppConfig.getSetting("mongoDB"));
        // MongoDB lists a database only after something is written to it. The insert creates
        // "demo-eu", the name the test expects for app demo and tenant eu, so that dropTenant has
        // a database to remove.
        client.getDatabase("demo-eu").getCollection("c").insertOne(new Document("x", 1));
        assertTrue(client.listDatabaseNames().into(new ArrayList<>()).contains("demo-eu"));
        MongoManager.dropTenant(tenant);
        List<String> names = client.listDatabaseNames().into(new ArrayList<>());
        assertFalse(names.contains("demo-eu"), names.toString());
        client.close();
    }
}
