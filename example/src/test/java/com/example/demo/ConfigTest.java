/*
 * Checks AppConfig and ConfigKit against the live database. Rows in zen_config feed the settings
 * after init, together with the database settings the install wrote, and ConfigKit.self stores and
 * reads named JSON rows.
 */
package com.example.demo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.velsavan.config.AppConfig;
import com.velsavan.kit.ConfigKit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ConfigTest {

    @BeforeAll
    static void start() throws Exception {
        DemoServer.start();
    }

    @Test
    void initReadsPropertiesAppConfigAndDatabaseRows() {
        // Both rows define own, but only the zen row defines shared, so shared shows that the zen
        // row is read and own shows which row wins.
        DemoServer.sql("INSERT INTO " + DemoServer.DB + ".zen_config(name,content,app) VALUES('zen','{\"shared\":\"z\",\"own\":\"z\"}','zen')",
                "UPDATE " + DemoServer.DB + ".zen_config SET content='{\"selfs\":[{\"name\":\"own\",\"value\":\"a\"}]}' WHERE name='demo'");
        // Reloads the settings for demo, picking up the two rows just written.
        AppConfig.init("demo");
        assertEquals("demo", AppConfig.getTag());
        assertEquals(DemoServer.DB_USER, AppConfig.getSetting("dbUser"));
        assertEquals("jdbc:mysql://" + DemoServer.DB_HOST + ":3306/" + DemoServer.DB, AppConfig.getSetting("dbHost"));
        assertEquals("z", AppConfig.getSetting("shared"));
        // rows are applied by name in descending order, so the application's row comes last
        assertEquals("a", AppConfig.getSetting("own"));
    }

    @Test
    void selfSavesAndReadsARow() {
        // Saves a named JSON row; the one-argument call reads it back as a JSON object.
        ConfigKit.self("library", "{\"open\":\"9-18\"}");
        assertEquals("9-18", ConfigKit.self("library").get("open").getAsString());
        // the application's own row is not written through self
        ConfigKit.self("demo", "{}");
        // A name with no row gives null, not an empty object.
        assertNull(ConfigKit.self("missing"));
    }
}
