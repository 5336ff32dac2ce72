/*
 * Holds install mode and runs the install step. init sets the static instance and reset clears it;
 * EventScheduler.start skips scheduling while it is set. install reads a JSON body, puts the
 * database user, password and JDBC URL into AppConfig, initializes the data sources, rewrites
 * app.properties in the base directory with the password and URL passed through AppConfig.encrypt,
 * then clears the page cache and posts the init event with the root account and the App.
 */
package com.velsavan.processor;

import com.google.gson.JsonObject;
import com.velsavan.ZenResult;
import com.velsavan.config.AppConfig;
import com.velsavan.dao.DbConnection;
import com.velsavan.domain.App;
import com.velsavan.event.EventBus;
import com.velsavan.kit.JsonKit;
import com.velsavan.server.resource.PageRenderer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.smartboot.http.common.io.BodyInputStream;
import org.smartboot.http.server.HttpRequest;

public class InstallRoute {

    private static final Logger LOG = LoggerFactory.getLogger(InstallRoute.class);

    private InstallRoute() {
    }

    public static void init() {
        if (instance == null) {
            instance = new InstallRoute();
        }
    }


    public static void reset() {
        instance = null;
    }

    /**
     * Non-null means install mode is on.
     */
    public static InstallRoute instance = null;


    public ZenResult install(HttpRequest request, String action) throws IOException {
        BodyInputStream stream = request.getInputStream();
        // Any action containing "check" succeeds before the body is read.
        if (action.contains("check")) {
            return ZenResult.success();
        }
        // Every field read below must be present; a missing key gives null, and getAsString then
        // fails.
        JsonObject payload = JsonKit.parse(stream);
        String dbUser = payload.get("dbUser").getAsString();
        String dbPasswd = payload.get("dbPasswd").getAsString();
        App app = new App(payload.get("appTitle").getAsString(), payload.get("appDesc").getAsString());
        AppConfig.putSetting("dbUser", dbUser);
        AppConfig.putSetting("dbPasswd", dbPasswd);

        String dbPort = payload.get("dbPort").getAsString();
        String dbName = payload.get("dbName").getAsString();

        String dbUrl = "jdbc:mysql://" + payload.get("dbHost").getAsString() + ":" + dbPort + "/" + dbName;
        AppConfig.putSetting("dbHost", dbUrl);
        // Data sources start from the settings just put, before the file is written.
        DbConnection.initDataSources();
        Properties prop = new Properties();
        String dbFile = AppConfig.getBaseDir() + "/app.properties";
        File propertiesFile = new File(dbFile);
        // Existing properties are loaded first so that unrelated keys survive the rewrite.
        if (propertiesFile.exists()) {
            try (FileInputStream in = new FileInputStream(propertiesFile)) {
                prop.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            }
        }
        prop.setProperty("dbUser", dbUser);
        prop.setProperty("dbPasswd", AppConfig.encrypt(dbPasswd));
        prop.setProperty("dbHost", AppConfig.encrypt(dbUrl));
        // A write failure returns a failed result without posting the init event, but the
        // in-memory settings and data sources have already changed.
        try (FileOutputStream fos = new FileOutputStream(AppConfig.getBaseDir() + "/app.properties")) {
            prop.store(fos, "Created By app.example");
        } catch (IOException e) {
            // 处理异常
            return ZenResult.fail(e);
        }
        String rootName = payload.get("rootName").getAsString();
        String rootPassword = payload.get("rootPassword").getAsString();

        PageRenderer.clearCache();
        EventBus.postInitEvent(rootName, rootPassword, app);
        return ZenResult.success();
    }
}
