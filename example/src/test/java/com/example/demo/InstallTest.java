/*
 * Checks what the install step leaves behind on the demo server: the controller routes it answers,
 * a valid SQL type for an auto-integer column, a properties file, the tables and the app's config
 * row, and a working administrator login. DemoServer.start runs once before the tests, and every
 * check reads results or state through DemoServer.
 */
package com.example.demo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velsavan.config.AppConfig;
import com.velsavan.data.value.ColumnValueConverter;
import com.velsavan.domain.model.Column;
import com.velsavan.kit.JsonKit;

import java.io.FileReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Properties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class InstallTest {

    @BeforeAll
    static void start() throws Exception {
        DemoServer.start();
    }

    @Test
    void startServesScannedAndBuiltInControllers() throws Exception {
        // Both the scanned zen controller and the example's book controller must answer. A
        // byAuthor search for an author with no books still reports success, so an empty result is
        // not treated as a failure.
        assertEquals("ok", DemoServer.post("/api/zen/status", "{}", null).get("message").getAsString());
        assertTrue(DemoServer.post("/api/book/byAuthor", "{\"author\":\"nobody\"}", null).get("success").getAsBoolean());
    }

    @Test
    void autoIntegerColumnTypeIsValidSql() {
        // Type code 13 is the column type this test is about. The test has no assertion and passes
        // only if MySQL accepts the CREATE TABLE built from the type that toSqlType returns.
        Column id = JsonKit.parse("{\"name\":\"id\",\"type\":13}", Column.class);
        DemoServer.sql("CREATE TABLE " + DemoServer.DB + ".counter(`id` " + ColumnValueConverter.toSqlType(id) + ",PRIMARY KEY (id))");
    }

    @Test
    void installWritesSettingsTablesAndAdministrator() throws Exception {
        for (String field : new String[]{"dbHost", "dbPort", "dbName", "dbUser", "dbPasswd", "appTitle", "rootName", "rootPassword"}) {
            // The field name is also the failure message, so a failed run names the input missing
            // from the install page.
            assertTrue(DemoServer.installPage.contains("name=\"" + field + "\""), field);
        }
        assertTrue(DemoServer.installCheck.get("success").getAsBoolean());
        // An install request with no values must be refused, while the install check must succeed.
        assertFalse(DemoServer.emptyInstall.get("success").getAsBoolean());

        Properties props = new Properties();
        try (FileReader reader = new FileReader(DemoServer.dir.resolve("app.properties").toFile())) {
            props.load(reader);
        }
        assertEquals(DemoServer.DB_USER, props.getProperty("dbUser"));
        assertEquals("daily", props.getProperty("env"));
        String url = "jdbc:mysql://" + DemoServer.DB_HOST + ":3306/" + DemoServer.DB;
        // The stored dbHost and dbPasswd are written back through putSetting and read with
        // getSetting. The file value starts with "_$$" and is not the plain URL, but getSetting
        // returns the plain JDBC URL and password.
        AppConfig.putSetting("installedHost", props.getProperty("dbHost"));
        AppConfig.putSetting("installedPasswd", props.getProperty("dbPasswd"));
        assertTrue(props.getProperty("dbHost").startsWith("_$$"));
        assertEquals(url, AppConfig.getSetting("installedHost"));
        assertEquals(DemoServer.DB_PASSWD, AppConfig.getSetting("installedPasswd"));

        // Logs in with the installed credentials, so this also proves the user and password in the
        // file are accepted.
        try (Connection c = DriverManager.getConnection(url, DemoServer.DB_USER, DemoServer.DB_PASSWD)) {
            ResultSet tables = c.createStatement().executeQuery("show tables");
            StringBuilder names = new StringBuilder();
            while (tables.next()) {
                // Each name is followed by a space, so contains(table + " ") matches only whole
                // names; for example "zen_user " does not match "zen_users ".
                names.append(tables.getString(1)).append(' ');
            }
            for (String table : new String[]{"demo_book", "demo_shelf", "zen_config", "zen_token", "zen_user"}) {
                assertTrue(names.toString().contains(table + " "), table);
            }
            ResultSet app = c.createStatement().executeQuery("select content from zen_config where name='demo'");
            assertTrue(app.next() && app.getString(1).contains("\"title\":\"Test Library\""));
        }
        assertTrue(DemoServer.get("/").contains("<title>Test Library</title>"));
        assertNotNull(DemoServer.login(DemoServer.ADMIN, DemoServer.ADMIN_PASSWORD));
    }
}
